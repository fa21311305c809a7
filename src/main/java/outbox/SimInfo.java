/*
 * Turns the integer result of an SMS sent broadcast into the failure code, message and retry
 * choice that an outbox row records. Each constant binds one SmsManager result code to these three
 * values through the constructor, and all lists the constants so they can be searched by
 * resultCode. No constant stands for success, and UNKNOWN's Integer.MIN_VALUE equals none of the
 * listed codes. Nine constants are retryable; every other failure is final.
 */
package outbox;

import android.telephony.SmsManager;

import java.util.List;

/**
 * Send failures, keyed by the result code of the SMS sent broadcast (SmsManager.RESULT_*).
 * resultCode holds that result code; failureCode and failureMessage become the row's errorCode
 * and lastError; retryable marks a passing failure after which a single-part message is tried
 * again.
 */
public enum SimInfo {
  /** Any result code not listed here. Its code is one that no result uses. */
  UNKNOWN(Integer.MIN_VALUE, "send_failed", "The message could not be sent", false),
  /**
   * GENERIC_FAILURE is result code 1; with retryable false, a row that gets it is not tried again.
   */
  GENERIC_FAILURE(SmsManager.RESULT_ERROR_GENERIC_FAILURE, "generic_failure", "The phone could not send the message", false),
  /**
   * Radio off and no service count as passing conditions, so both are retryable.
   */
  RADIO_OFF(SmsManager.RESULT_ERROR_RADIO_OFF, "radio_off", "The phone's radio is off", true),
  /**
   * NULL_PDU and ENCODING_ERROR share one failureMessage, so only failureCode tells them apart;
   * several other pairs further down share text in the same way.
   */
  NULL_PDU(SmsManager.RESULT_ERROR_NULL_PDU, "null_pdu", "The message could not be encoded", false),
  NO_SERVICE(SmsManager.RESULT_ERROR_NO_SERVICE, "no_service", "The phone has no mobile service", true),
  LIMIT_EXCEEDED(SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, "limit_exceeded", "Android's SMS sending limit was reached", false),
  FDN_CHECK_FAILURE(SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE, "fdn_check_failure", "The number is not in the SIM's fixed dialing list", false),
  SHORT_CODE_NOT_ALLOWED(SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED, "short_code_not_allowed", "Sending to this short code was not allowed", false),
  SHORT_CODE_NEVER_ALLOWED(SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED, "short_code_never_allowed", "Sending to short codes is never allowed", false),
  /**
   * RADIO_NOT_AVAILABLE is retryable while RIL_RADIO_NOT_AVAILABLE, with the same message, is not:
   * the flag is set per result code, not per message text.
   */
  RADIO_NOT_AVAILABLE(SmsManager.RESULT_RADIO_NOT_AVAILABLE, "radio_not_available", "The radio is not available", true),
  NETWORK_REJECT(SmsManager.RESULT_NETWORK_REJECT, "network_reject", "The network rejected the message", false),
  INVALID_ARGUMENTS(SmsManager.RESULT_INVALID_ARGUMENTS, "invalid_arguments", "The message had invalid arguments", false),
  INVALID_STATE(SmsManager.RESULT_INVALID_STATE, "invalid_state", "The phone was in an invalid state", false),
  NO_MEMORY(SmsManager.RESULT_NO_MEMORY, "no_memory", "The phone ran out of memory", false),
  INVALID_SMS_FORMAT(SmsManager.RESULT_INVALID_SMS_FORMAT, "invalid_sms_format", "The message format is invalid", false),
  SYSTEM_ERROR(SmsManager.RESULT_SYSTEM_ERROR, "system_error", "Android reported a system error", false),
  MODEM_ERROR(SmsManager.RESULT_MODEM_ERROR, "modem_error", "The modem reported an error", false),
  /**
   * NETWORK_ERROR is retryable, unlike RIL_NETWORK_ERR, which carries the same message.
   */
  NETWORK_ERROR(SmsManager.RESULT_NETWORK_ERROR, "network_error", "The mobile network reported an error", true),
  ENCODING_ERROR(SmsManager.RESULT_ENCODING_ERROR, "encoding_error", "The message could not be encoded", false),
  INVALID_SMSC_ADDRESS(SmsManager.RESULT_INVALID_SMSC_ADDRESS, "invalid_smsc_address", "The SMS center address is invalid", false),
  OPERATION_NOT_ALLOWED(SmsManager.RESULT_OPERATION_NOT_ALLOWED, "operation_not_allowed", "Sending is not allowed", false),
  INTERNAL_ERROR(SmsManager.RESULT_INTERNAL_ERROR, "internal_error", "Android reported an internal error", false),
  /**
   * NO_RESOURCES is retryable; RIL_NO_RESOURCES further down is not.
   */
  NO_RESOURCES(SmsManager.RESULT_NO_RESOURCES, "no_resources", "The phone had no resources to send", true),
  CANCELLED(SmsManager.RESULT_CANCELLED, "cancelled", "Sending was cancelled", false),
  REQUEST_NOT_SUPPORTED(SmsManager.RESULT_REQUEST_NOT_SUPPORTED, "request_not_supported", "The phone does not support this request", false),
  NO_BLUETOOTH_SERVICE(SmsManager.RESULT_NO_BLUETOOTH_SERVICE, "no_bluetooth_service", "No Bluetooth service is available", false),
  INVALID_BLUETOOTH_ADDRESS(SmsManager.RESULT_INVALID_BLUETOOTH_ADDRESS, "invalid_bluetooth_address", "The Bluetooth address is invalid", false),
  BLUETOOTH_DISCONNECTED(SmsManager.RESULT_BLUETOOTH_DISCONNECTED, "bluetooth_disconnected", "The Bluetooth device disconnected", false),
  UNEXPECTED_EVENT_STOP_SENDING(SmsManager.RESULT_UNEXPECTED_EVENT_STOP_SENDING, "unexpected_event_stop_sending", "An unexpected event stopped sending", false),
  SMS_BLOCKED_DURING_EMERGENCY(SmsManager.RESULT_SMS_BLOCKED_DURING_EMERGENCY, "sms_blocked_during_emergency", "Sending is blocked during an emergency call", false),
  /**
   * This code means the platform's own retry has already failed, and it is still retryable here,
   * so the row may be tried again by this app.
   */
  SMS_SEND_RETRY_FAILED(SmsManager.RESULT_SMS_SEND_RETRY_FAILED, "sms_send_retry_failed", "Android's own retry failed", true),
  REMOTE_EXCEPTION(SmsManager.RESULT_REMOTE_EXCEPTION, "remote_exception", "The telephony service failed", false),
  /**
   * NO_DEFAULT_SMS_APP and USER_NOT_ALLOWED describe a lasting setup state, and neither is
   * retryable.
   */
  NO_DEFAULT_SMS_APP(SmsManager.RESULT_NO_DEFAULT_SMS_APP, "no_default_sms_app", "No default SMS app is set", false),
  USER_NOT_ALLOWED(SmsManager.RESULT_USER_NOT_ALLOWED, "user_not_allowed", "This user may not send SMS", false),
  /**
   * From here to the end each constant wraps a RESULT_RIL_* code reported by the radio interface
   * layer; of these only RIL_SMS_SEND_FAIL_RETRY, RIL_REQUEST_RATE_LIMITED and
   * RIL_NETWORK_NOT_READY are retryable.
   */
  RIL_RADIO_NOT_AVAILABLE(SmsManager.RESULT_RIL_RADIO_NOT_AVAILABLE, "ril_radio_not_available", "The radio is not available", false),
  RIL_SMS_SEND_FAIL_RETRY(SmsManager.RESULT_RIL_SMS_SEND_FAIL_RETRY, "ril_sms_send_fail_retry", "The radio asked to retry the send", true),
  RIL_NETWORK_REJECT(SmsManager.RESULT_RIL_NETWORK_REJECT, "ril_network_reject", "The network rejected the message", false),
  RIL_INVALID_STATE(SmsManager.RESULT_RIL_INVALID_STATE, "ril_invalid_state", "The radio was in an invalid state", false),
  RIL_INVALID_ARGUMENTS(SmsManager.RESULT_RIL_INVALID_ARGUMENTS, "ril_invalid_arguments", "The radio got invalid arguments", false),
  RIL_NO_MEMORY(SmsManager.RESULT_RIL_NO_MEMORY, "ril_no_memory", "The radio ran out of memory", false),
  RIL_REQUEST_RATE_LIMITED(SmsManager.RESULT_RIL_REQUEST_RATE_LIMITED, "ril_request_rate_limited", "The radio limited the sending rate", true),
  RIL_INVALID_SMS_FORMAT(SmsManager.RESULT_RIL_INVALID_SMS_FORMAT, "ril_invalid_sms_format", "The radio found the message format invalid", false),
  RIL_SYSTEM_ERR(SmsManager.RESULT_RIL_SYSTEM_ERR, "ril_system_err", "The radio reported a system error", false),
  RIL_ENCODING_ERR(SmsManager.RESULT_RIL_ENCODING_ERR, "ril_encoding_err", "The radio could not encode the message", false),
  RIL_INVALID_SMSC_ADDRESS(SmsManager.RESULT_RIL_INVALID_SMSC_ADDRESS, "ril_invalid_smsc_address", "The SMS center address is invalid", false),
  RIL_MODEM_ERR(SmsManager.RESULT_RIL_MODEM_ERR, "ril_modem_err", "The modem reported an error", false),
  RIL_NETWORK_ERR(SmsManager.RESULT_RIL_NETWORK_ERR, "ril_network_err", "The mobile network reported an error", false),
  RIL_INTERNAL_ERR(SmsManager.RESULT_RIL_INTERNAL_ERR, "ril_internal_err", "The radio reported an internal error", false),
  RIL_REQUEST_NOT_SUPPORTED(SmsManager.RESULT_RIL_REQUEST_NOT_SUPPORTED, "ril_request_not_supported", "The radio does not support this request", false),
  RIL_INVALID_MODEM_STATE(SmsManager.RESULT_RIL_INVALID_MODEM_STATE, "ril_invalid_modem_state", "The modem was in an invalid state", false),
  RIL_NETWORK_NOT_READY(SmsManager.RESULT_RIL_NETWORK_NOT_READY, "ril_network_not_ready", "The mobile network was not ready", true),
  RIL_OPERATION_NOT_ALLOWED(SmsManager.RESULT_RIL_OPERATION_NOT_ALLOWED, "ril_operation_not_allowed", "The radio did not allow sending", false),
  RIL_NO_RESOURCES(SmsManager.RESULT_RIL_NO_RESOURCES, "ril_no_resources", "The radio had no resources to send", false),
  RIL_CANCELLED(SmsManager.RESULT_RIL_CANCELLED, "ril_cancelled", "The radio cancelled the send", false),
  /**
   * The SIM, subscription and network-search failures from here on are all final, since none of
   * them sets retryable.
   */
  RIL_SIM_ABSENT(SmsManager.RESULT_RIL_SIM_ABSENT, "ril_sim_absent", "No SIM card is inserted", false),
  RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED(SmsManager.RESULT_RIL_SIMULTANEOUS_SMS_AND_CALL_NOT_ALLOWED, "ril_simultaneous_sms_and_call_not_allowed", "SMS cannot be sent during a call", false),
  RIL_ACCESS_BARRED(SmsManager.RESULT_RIL_ACCESS_BARRED, "ril_access_barred", "The network barred access", false),
  RIL_BLOCKED_DUE_TO_CALL(SmsManager.RESULT_RIL_BLOCKED_DUE_TO_CALL, "ril_blocked_due_to_call", "Sending was blocked by a call", false),
  RIL_GENERIC_ERROR(SmsManager.RESULT_RIL_GENERIC_ERROR, "ril_generic_error", "The radio reported an error", false),
  RIL_INVALID_RESPONSE(SmsManager.RESULT_RIL_INVALID_RESPONSE, "ril_invalid_response", "The radio gave an invalid response", false),
  RIL_SIM_PIN2(SmsManager.RESULT_RIL_SIM_PIN2, "ril_sim_pin2", "The SIM needs its PIN2", false),
  RIL_SIM_PUK2(SmsManager.RESULT_RIL_SIM_PUK2, "ril_sim_puk2", "The SIM needs its PUK2", false),
  RIL_SUBSCRIPTION_NOT_AVAILABLE(SmsManager.RESULT_RIL_SUBSCRIPTION_NOT_AVAILABLE, "ril_subscription_not_available", "The SIM subscription is not available", false),
  RIL_SIM_ERROR(SmsManager.RESULT_RIL_SIM_ERROR, "ril_sim_error", "The SIM reported an error", false),
  RIL_INVALID_SIM_STATE(SmsManager.RESULT_RIL_INVALID_SIM_STATE, "ril_invalid_sim_state", "The SIM was in an invalid state", false),
  RIL_NO_SMS_TO_ACK(SmsManager.RESULT_RIL_NO_SMS_TO_ACK, "ril_no_sms_to_ack", "The radio had no SMS to acknowledge", false),
  RIL_SIM_BUSY(SmsManager.RESULT_RIL_SIM_BUSY, "ril_sim_busy", "The SIM was busy", false),
  RIL_SIM_FULL(SmsManager.RESULT_RIL_SIM_FULL, "ril_sim_full", "The SIM is full", false),
  RIL_NO_SUBSCRIPTION(SmsManager.RESULT_RIL_NO_SUBSCRIPTION, "ril_no_subscription", "The phone has no subscription", false),
  RIL_NO_NETWORK_FOUND(SmsManager.RESULT_RIL_NO_NETWORK_FOUND, "ril_no_network_found", "No mobile network was found", false),
  RIL_DEVICE_IN_USE(SmsManager.RESULT_RIL_DEVICE_IN_USE, "ril_device_in_use", "The radio was in use", false),
  /**
   * The semicolon ends the constant list; the fields and constructor below belong to every
   * constant above.
   */
  RIL_ABORTED(SmsManager.RESULT_RIL_ABORTED, "ril_aborted", "The radio aborted the send", false);

  /** Every entry, UNKNOWN included, in declaration order. */
  public static final List<SimInfo> all = List.of(values());

  /** The SmsManager result code this entry stands for. */
  public final int resultCode;

  /**
   * Stored as the row's errorCode; for every constant but UNKNOWN it is the constant's name in
   * lower case, e.g. RIL_SIM_FULL gives ril_sim_full, so each value is distinct.
   */
  public final String failureCode;

  /**
   * Stored as the row's lastError; it is not unique, so code that must tell failures apart should
   * compare failureCode or resultCode instead.
   */
  public final String failureMessage;

  /** True for a passing failure that is worth another attempt. */
  public final boolean retryable;

  /**
   * Enum constructors are implicitly private, so the constants above are the only instances, and
   * the arguments come straight from each constant's declaration.
   */
  SimInfo(final int resultCode, final String failureCode, final String failureMessage,
      final boolean retryable) {
    // These assignments run once per constant, in declaration order, while the enum class
    // initializes and before all is built from values().
    this.resultCode = resultCode;
    this.failureCode = failureCode;
    this.failureMessage = failureMessage;
    this.retryable = retryable;
  }
}
