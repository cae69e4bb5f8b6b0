/*
 * A file upload of a custom form component, handed back when the user retries it. Nothing in the
 * SDK reads its fields yet.
 */
package com.obletor.chat.model.messages

class FileUploadData
