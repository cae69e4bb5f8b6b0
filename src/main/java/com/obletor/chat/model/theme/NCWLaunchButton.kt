/*
 * Stands for the knowledge AI launch button in the theme; no field of it is read.
 */
package com.obletor.chat.model.theme

class NCWLaunchButton
