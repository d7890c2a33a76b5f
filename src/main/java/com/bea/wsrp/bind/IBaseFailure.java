/*
 * Enumerates the WSRP fault names that a portlet management failure entry may report as its error
 * code.
 */
package com.bea.wsrp.bind;

/**
 * A failure entry of a portlet management response; its error code names a WSRP fault.
 */
public interface IBaseFailure
{
   /** WSRP fault names used as failure error codes. */
   enum ErrorCode
   {
      AccessDenied, InconsistentParameters, InvalidHandle, InvalidRegistration, MissingParameters,
      OperationFailed
   }
}
