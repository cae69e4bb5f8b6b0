/*
 * Stands for one quick reply option in the theme; no field of it is read.
 */
package com.obletor.chat.model.theme

class NCWOption
