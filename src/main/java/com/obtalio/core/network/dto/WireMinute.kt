/*
 * Gives patch bodies a minute with three states. A null WireMinute reference leaves the field out,
 * while a WireMinute is always written, as either its minute or a JSON null. The custom serializer
 * writes the int or a null, and on reading turns both a number and an explicit null into a
 * WireMinute.
 */
package com.obtalio.core.network.dto

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A minute of the day in a patch. A patch leaves out a null field, so "leave the minute as it is"
 * is a null [WireMinute]; a [WireMinute] is always written: its [minute], or an explicit null that
 * clears the stored one. An explicit null reads back as a [WireMinute] (the outbox keeps patches
 * as JSON), an absent field as a null one.
 */
@Serializable(with = WireMinute.Serializer::class)
class WireMinute private constructor(val minute: Int?) {

    companion object {
        fun of(minute: Int?): WireMinute = WireMinute(minute)
    }

    @OptIn(ExperimentalSerializationApi::class)
    internal object Serializer : KSerializer<WireMinute> {
        // Nullable, so that a JSON null reaches [deserialize] instead of reading as a null field.
        override val descriptor = PrimitiveSerialDescriptor("WireMinute", PrimitiveKind.INT).nullable

        override fun serialize(encoder: Encoder, value: WireMinute) {
            val minute = value.minute
            // For example, WireMinute.of(null) in windowEndMin writes "windowEndMin":null, and
            // WireMinute.of(90) writes 90.
            if (minute == null) encoder.encodeNull() else encoder.encodeInt(minute)
        }

        /**
         * decodeNotNullMark peeks at the next value. On a JSON null, decodeNull consumes it and
         * yields null, so the result is WireMinute(null) rather than a null reference, and the
         * clear survives being stored and read back.
         */
        override fun deserialize(decoder: Decoder): WireMinute =
            WireMinute(if (decoder.decodeNotNullMark()) decoder.decodeInt() else decoder.decodeNull())
    }
}
