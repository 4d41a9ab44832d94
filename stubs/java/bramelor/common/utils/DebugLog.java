// Stand-in for the framework's debug log (outside code that can't be had); the callers only create it.
package bramelor.common.utils;

public class DebugLog {
}
