/*
 * Maps model classes to their JsonDeserializable factories so callers can fetch a deserializer by
 * reified type. Lookup uses the exact KClass, so a type missing from the map fails: one getter
 * throws, the other logs and returns null.
 */
package com.gardafen.members.sdk.utils.json

import com.gardafen.members.sdk.data.comm.CommSessionData
import com.gardafen.members.sdk.data.comm.WaitingRoomData
import com.gardafen.members.sdk.data.field.template.TemplatedList
import com.gardafen.members.sdk.data.field.template.TemplatedListPagination
import com.gardafen.members.sdk.utils.Logger
import kotlin.reflect.KClass

object JsonDeserializableContainer {

    /**
     * Each key comes from its factory's type through classPair, and a class must be registered
     * here by hand to be found.
     */
    val jsonDeserializableMap: Map<KClass<*>, JsonDeserializable<*>> = mapOf(
        classPair(TemplatedList.Factory),
        classPair(TemplatedList.Mapping.Factory),
        classPair(TemplatedList.Mapping.Rule.Factory),
        classPair(TemplatedListPagination.Factory),
        classPair(WaitingRoomData.Factory),
        classPair(CommSessionData.Factory)
    )

    inline fun <reified T : Any> getDeserializableOrThrow(): JsonDeserializable<T> =
        jsonDeserializableMap[T::class]?.run {
            // Type arguments are erased at runtime, so this as? cannot detect a factory registered
            // for a different T.
            this as? JsonDeserializable<T>
                ?: error("Deserializable [${this::class}] can not be cast to [${T::class}]")
        } ?: error(
            "No [${JsonDeserializable::class.simpleName}] " +
                    "found for class ${T::class}. " +
                    "It should be added manually to " +
                    "${this::class.qualifiedName}.jsonDeserializableMap"
        )

    /**
     * Same lookup as getDeserializableOrThrow, but either failure is logged through Logger and
     * turned into null.
     */
    inline fun <reified T : Any> getDeserializableOrNull(): JsonDeserializable<T>? =
        runCatching {
            jsonDeserializableMap[T::class]?.run {
                this as? JsonDeserializable<T>
                    ?: error("Deserializable [${this::class}] can not be cast to [${T::class}]")
            } ?: error(
                "No [${JsonDeserializable::class.simpleName}] " +
                        "found for class ${T::class}. " +
                        "It should be added manually to " +
                        "${this::class.qualifiedName}.jsonDeserializableMap"
            )
        }.onFailure { Logger.TDLogE(this, it.message) }.getOrNull()

    /**
     * Takes the key from the factory's own type parameter, so the key and the value cannot
     * disagree.
     */
    private inline fun <reified T : Any> classPair(deserializable: JsonDeserializable<T>): Pair<KClass<T>, JsonDeserializable<T>> {
        return T::class to deserializable
    }

}
