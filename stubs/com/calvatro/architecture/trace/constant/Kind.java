// Stand-in for the maker's tracing library (com.calvatro.architecture.trace.constant.Kind): which
// side of a call a trace comes from; not the real library.
package com.calvatro.architecture.trace.constant;

public enum Kind {
    /** 由服务消费者发出 */
    CLIENT
}
