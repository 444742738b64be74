package valmeMex.valmeMex.notifications;

/**
 * The kinds of notification an app's topics are made for.
 */
public enum NotificationType {
    /**
     * The constant's name is part of every topic name; renaming it changes the topics.
     */
    UI
}
