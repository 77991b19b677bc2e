/*
 * Declares a public class with no fields or methods.
 */
package com.calvatro.soa.common.dto;

public class RequestServiceParams {

}
