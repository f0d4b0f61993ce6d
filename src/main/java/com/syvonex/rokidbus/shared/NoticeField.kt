package com.syvonex.rokidbus.shared

/**
 * A present patch value; [value] may itself be null to clear the field.
 */
data class NoticeField<T>(val value: T)
