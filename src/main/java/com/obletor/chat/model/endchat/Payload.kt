/*
 * The payload of an event's EventInfo. Nothing in the SDK fills or reads its fields yet.
 */
package com.obletor.chat.model.endchat

class Payload
