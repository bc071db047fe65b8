/*
 * Base interface of the processor id constants. The server framework's own ids (such as -2 for
 * logout, which HttpRestHelper passes as a literal) need no name on the client; the project's ids
 * (1008 and up) are declared in MyProcessorConst, which extends this interface.
 */
package com.selvanor.framework.dto;

/**
 * 框架级的处理器（processor）编号定义
 */
public interface SysProcessorConst {
}
