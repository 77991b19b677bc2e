// Stand-in for the maker's tracing library (com.calvatro.architecture.trace.constant.LogType):
// the kind of component a trace comes from; not the real library.
package com.calvatro.architecture.trace.constant;

public enum LogType {
    /** SOA / Dubbo 调用 */
    SOA
}
