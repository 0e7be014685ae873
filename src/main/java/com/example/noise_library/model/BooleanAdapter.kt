/*
 * Gson adapter that reads loosely typed JSON flags as Boolean and writes them back as JSON
 * booleans.
 */
package com.example.noise_library.model

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads the server's flags, which come as 0/1, "0"/"1" or true/false.
 */
class BooleanAdapter : TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        out.value(value)
    }

    override fun read(reader: JsonReader): Boolean = when (reader.peek()) {
        JsonToken.BOOLEAN -> reader.nextBoolean()
        // Any nonzero integer reads as true, so 2 gives true.
        JsonToken.NUMBER -> reader.nextInt() != 0
        JsonToken.STRING -> reader.nextString().let { it == "1" || it.equals("true", ignoreCase = true) }
        else -> {
            // Null or any other token is skipped so the reader stays in step, and reads as false.
            reader.skipValue()
            false
        }
    }
}
