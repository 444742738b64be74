/*
 * The two outcomes that CachingCompletionInfo reports by constant name.
 */
package valmeMex.valmeMex.data;

public enum CachingCompletionType {
	NoUpdate,
	CacheChanged
}
