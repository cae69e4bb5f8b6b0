/*
 * Stands for one initial flow in the theme; no field of it is read.
 */
package com.obletor.chat.model.theme

class NCWFlow
