/*
 * Records that one user's Ed25519 key signed an Ed25519 key of another user, or of the same user,
 * as a serializable value.
 */
package net.folivo.trixnity.client.store

import kotlinx.serialization.Serializable
import net.folivo.trixnity.core.model.UserId
import net.folivo.trixnity.core.model.keys.Ed25519KeySerializer
import net.folivo.trixnity.core.model.keys.Key

/**
 * Data class equality compares all four fields, so the same two keys paired with different user
 * ids count as distinct links.
 */
@Serializable
data class KeyChainLink(
    val signingUserId: UserId,
    @Serializable(with = Ed25519KeySerializer::class) val signingKey: Key.Ed25519Key,
    val signedUserId: UserId,
    @Serializable(with = Ed25519KeySerializer::class) val signedKey: Key.Ed25519Key,
)
