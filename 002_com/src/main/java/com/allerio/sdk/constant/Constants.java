/*
 * Holds OPSUCCESS, a string constant with the value "1".
 */
package com.allerio.sdk.constant;

/****
 * 功能: 常量定义
 */
public interface Constants {

	String OPSUCCESS = "1";
}
