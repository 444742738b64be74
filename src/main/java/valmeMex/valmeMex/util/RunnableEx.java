package valmeMex.valmeMex.util;

/**
 * A unit of work that may throw; see GenericBackgroundThread.
 */
public interface RunnableEx {
    /**
     * Unlike Runnable, checked exceptions may escape to whoever runs it.
     */
    void run() throws Exception;
}
