package com.melnozo.model.tasks;

/**
 *
 * Exception for canceling the current protection operation
 * 
 */
public class CancelProtectException extends Exception
{
}
