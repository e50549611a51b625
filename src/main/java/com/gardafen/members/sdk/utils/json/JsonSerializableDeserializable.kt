/*
 * Combines JSON serialization and deserialization for one type T.
 */
package com.gardafen.members.sdk.utils.json

interface JsonSerializableDeserializable<T> : JsonSerializable<T>, JsonDeserializable<T>
