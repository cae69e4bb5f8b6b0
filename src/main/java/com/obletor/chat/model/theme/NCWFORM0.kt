/*
 * Stands for the first custom form (JSON key "FORM-0") in the theme; no field of it is read.
 */
package com.obletor.chat.model.theme

class NCWFORM0
