package com.obtalio.adults.sync

import android.util.Log
import com.obtalio.adults.data.FactorTermsRepository
import com.obtalio.adults.network.AdultsApi
import com.obtalio.core.data.TokenStore
import com.obtalio.core.data.db.entity.PendingMutationEntity
import com.obtalio.core.data.repo.CommandsRepository
import com.obtalio.core.data.repo.CustomModesRepository
import com.obtalio.core.data.repo.OutboxRepository
import com.obtalio.core.data.repo.RulesRepository
import com.obtalio.core.data.repo.SessionsRepository
import com.obtalio.core.network.ApiCall
import com.obtalio.core.network.ApiResult
import com.obtalio.core.network.Instants
import com.obtalio.core.network.dto.AppRuleCreate
import com.obtalio.core.network.dto.CommandAck
import com.obtalio.core.network.dto.CustomModeCreate
import com.obtalio.core.network.dto.CustomModePatch
import com.obtalio.core.network.dto.FactorSetBody
import com.obtalio.core.network.dto.FcmTokenBody
import com.obtalio.core.network.dto.ModesPatch
import com.obtalio.core.network.dto.ProfilePatch
import com.obtalio.core.network.dto.RuleView
import com.obtalio.core.network.dto.SiteRuleCreate
import kotlinx.serialization.json.Json
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends the outbox, oldest first.
 *
 * A real answer from the server ends the mutation, and only the inability
 * to get an answer keeps it queued.
 */
@Singleton
class MutationDrainer
@Inject
constructor(
    private val api: AdultsApi,
    private val outbox: OutboxRepository,
    private val rules: RulesRepository,
    private val customModes: CustomModesRepository,
    private val factorTerms: FactorTermsRepository,
    private val sessions: SessionsRepository,
    private val commands: CommandsRepository,
    private val tokens: TokenStore,
    private val json: Json,
) {
  /** Sends up to [BATCH] mutations. Returns `false` when one of them stopped the queue. */
  suspend fun drain(): Boolean {
    val batch = outbox.oldest(BATCH)
    for (row in batch) {
      val outcome =
          try {
            send(row)
          } catch (cancelled: CancellationException) {
            throw cancelled
          } catch (error: Exception) {
            Log.e(TAG, "Unhandled failure draining ${row.kind}", error)
            // Any other exception counts as a broken answer, including a payload that fails to
            // decode: it is recorded, and the row is parked like one after MAX_BROKEN_ATTEMPTS.
            val reason = error.javaClass.simpleName
            outbox.recordFailure(row.seq, reason)
            if (row.attempts + 1 >= MAX_BROKEN_ATTEMPTS) park(row, reason) else Outcome.STOP
          }
      // The rest of this batch stays queued, in order, for the next drain.
      if (outcome == Outcome.STOP) return false
    }
    // Also true for an empty outbox. More rows than BATCH may still be waiting.
    return true
  }

  private enum class Outcome {
    /** Handled; the queue moves on. */
    CONTINUE,

    /** The queue stops here; the rest wait for the next drain. */
    STOP,
  }

  private suspend fun send(row: PendingMutationEntity): Outcome =
      when (row.kind) {
        "create_app_rule" -> {
          val body = json.decodeFromString(AppRuleCreate.serializer(), row.payload)
          when (val result = ApiCall.execute { api.createAppRule(body) }) {
            is ApiResult.Success -> {
              // No outbox.remove here. The row's seq goes to the rules repository with the
              // server's rule.
              rules.adoptServerRule(row.clientId, ruleEntityOf(result.value, row), row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> refuse(row, result)
            else -> defer(row, result)
          }
        }

        "create_site_rule" -> {
          val body = json.decodeFromString(SiteRuleCreate.serializer(), row.payload)
          when (val result = ApiCall.execute { api.createSiteRule(body) }) {
            is ApiResult.Success -> {
              // As above, the seq goes to the rules repository instead of outbox.remove.
              rules.adoptServerRule(row.clientId, ruleEntityOf(result.value, row), row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> refuse(row, result)
            else -> defer(row, result)
          }
        }

        "patch_rule" -> {
          val envelope = json.decodeFromString(RulePatchEnvelope.serializer(), row.payload)
          when (
              val result =
                  ApiCall.execute { api.patchRule(envelope.kind, envelope.id, envelope.patch) }
          ) {
            is ApiResult.Success -> {
              // The seq goes to the rules repository instead of outbox.remove.
              rules.adoptPatched(ruleEntityOf(result.value, row), row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> refuse(row, result)
            else -> defer(row, result)
          }
        }

        "delete_rule" -> {
          val envelope = json.decodeFromString(RuleRefEnvelope.serializer(), row.payload)
          when (
              val result = ApiCall.executeEmpty {
                api.deleteRule(envelope.kind, envelope.id)
              }
          ) {
            is ApiResult.Success -> {
              // The seq goes to the rules repository, which is also the only step on this branch.
              rules.confirmDeleted(row.clientId, row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              // A rule the server no longer has counts as deleted.
              if (result.rawCode == RULE_NOT_FOUND) {
                rules.confirmDeleted(row.clientId, row.seq)
              } else {
                // Any other refusal keeps the local rule marked refused, and the queue still moves
                // on.
                rules.markRefused(row.clientId, result.rawCode, row.seq)
                reconcileSoon(row, result)
              }
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "create_custom_mode" -> {
          val body = json.decodeFromString(CustomModeCreate.serializer(), row.payload)
          when (val result = ApiCall.execute { api.createCustomMode(body) }) {
            is ApiResult.Success -> {
              // Adoption comes before removal, so if it throws, the row is still queued and is
              // sent again.
              customModes.adoptServer(row.clientId, result.value.id)
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              Log.w(TAG, "Custom mode create refused: ${result.rawCode}")
              // The local mode is marked refused before the row is dropped. The etag is then
              // cleared so the next poll brings the server's modes.
              customModes.markCreateRefused(row.clientId)
              outbox.remove(row.seq)
              reconcileSoon(row, result)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "patch_custom_mode" -> {
          val body = json.decodeFromString(CustomModePatch.serializer(), row.payload)
          // row.clientId is sent as the mode id in the path, here and for delete_custom_mode.
          when (val result = ApiCall.execute { api.patchCustomMode(row.clientId, body) }) {
            is ApiResult.Success -> {
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              Log.w(TAG, "Custom mode patch refused: ${result.rawCode}")
              outbox.remove(row.seq)
              reconcileSoon(row, result)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "delete_custom_mode" -> {
          when (val result = ApiCall.execute { api.deleteCustomMode(row.clientId) }) {
            is ApiResult.Success -> {
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              Log.w(TAG, "Custom mode delete refused: ${result.rawCode}")
              outbox.remove(row.seq)
              reconcileSoon(row, result)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "set_factor" -> {
          val body = json.decodeFromString(FactorSetBody.serializer(), row.payload)
          // row.clientId names the factor in the path.
          when (val result = ApiCall.execute { api.setFactor(row.clientId, body) }) {
            is ApiResult.Success -> {
              // The server's answer replaces the local terms before the row is dropped.
              factorTerms.adoptServer(result.value)
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              Log.w(TAG, "Factor set refused for ${row.clientId}: ${result.rawCode}")
              factorTerms.markRefused(row.clientId, result.rawCode)
              outbox.remove(row.seq)
              reconcileSoon(row, result)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "patch_modes" -> {
          val body = json.decodeFromString(ModesPatch.serializer(), row.payload)
          when (val result = ApiCall.execute { api.patchModes(body) }) {
            is ApiResult.Success -> {
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              // As for rule, custom mode and factor refusals, the etag is cleared so the next poll
              // brings the server's modes.
              Log.w(TAG, "Modes patch refused: ${result.rawCode}")
              outbox.remove(row.seq)
              reconcileSoon(row, result)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "start_session" -> {
          val envelope = json.decodeFromString(SessionStartEnvelope.serializer(), row.payload)
          when (
              val result =
                  when {
                    // When both halves are set, the study half is sent and the strict half is
                    // never sent.
                    envelope.study != null ->
                        ApiCall.execute { api.startStudySession(envelope.study) }
                    envelope.strict != null ->
                        ApiCall.execute { api.startStrictSession(envelope.strict) }
                    else -> {
                      // Neither half: there is nothing to send.
                      Log.e(TAG, "A session start with neither half - dropping it")
                      outbox.remove(row.seq)
                      // Returns from send itself, skipping the result handling below.
                      return Outcome.CONTINUE
                    }
                  }
          ) {
            is ApiResult.Success -> {
              // The server's id and times replace the local ones. The seq goes to the sessions
              // repository instead of outbox.remove.
              sessions.adoptServerRow(
                  row.clientId,
                  result.value.id,
                  Instants.toEpochMillis(result.value.startedAt),
                  Instants.toEpochMillis(result.value.endsAt),
                  null,
                  null,
                  row.seq,
              )
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              // The local session is marked refused before its row is dropped, with no etag reset.
              sessions.markSyncState(row.clientId, "refused")
              outbox.remove(row.seq)
              Log.w(TAG, "Session start refused: ${result.rawCode}")
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "end_session" -> {
          val envelope = json.decodeFromString(SessionEndEnvelope.serializer(), row.payload)
          when (val result = ApiCall.execute { api.endSession(envelope.serverId) }) {
            is ApiResult.Success -> {
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              Log.w(TAG, "Session end refused: ${result.rawCode}")
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "fcm_token" -> {
          val body = json.decodeFromString(FcmTokenBody.serializer(), row.payload)
          when (val result = ApiCall.execute { api.fcmToken(body) }) {
            is ApiResult.Success -> {
              // The token is marked uploaded only on success. A refused token is dropped without
              // the mark.
              FcmTokenRegistrar.markUploaded(body.token)
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "ack_command" -> {
          val envelope = json.decodeFromString(AckEnvelope.serializer(), row.payload)
          when (
              val result =
                  ApiCall.execute {
                    api.ackCommand(
                        envelope.commandId,
                        CommandAck(envelope.status, envelope.detail),
                    )
                  }
          ) {
            is ApiResult.Success -> {
              // The command is marked acked before its row is dropped, so an exception here leaves
              // the ack queued.
              commands.markAcked(envelope.commandId)
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              // A refused ack is marked received and dropped rather than retried.
              commands.markAcked(envelope.commandId)
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        "patch_profile" -> {
          val body = json.decodeFromString(ProfilePatch.serializer(), row.payload)
          when (val result = ApiCall.execute { api.patchProfile(body) }) {
            is ApiResult.Success -> {
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            is ApiResult.Refused -> {
              outbox.remove(row.seq)
              Outcome.CONTINUE
            }
            else -> defer(row, result)
          }
        }

        else -> {
          // An unknown kind cannot be sent, so it is dropped rather than
          // blocking everything behind it.
          Log.e(TAG, "Unknown mutation kind '${row.kind}' - dropping it")
          outbox.remove(row.seq)
          Outcome.CONTINUE
        }
      }

  /** The server refused a rule mutation: mark the rule refused and reconcile. */
  private suspend fun refuse(row: PendingMutationEntity, refused: ApiResult.Refused): Outcome {
    // Logs the HTTP status next to the raw code, since both are kept on Refused.
    Log.w(TAG, "${row.kind} refused: ${refused.rawCode} (${refused.httpStatus})")
    // The rule keeps the server's raw code as its refusal reason.
    rules.markRefused(row.clientId, refused.rawCode, row.seq)
    reconcileSoon(row, refused)
    return Outcome.CONTINUE
  }

  /**
   * A refused mutation leaves the local state ahead of the server's, so the
   * policy etag is cleared and the next poll reads the whole policy.
   */
  private suspend fun reconcileSoon(row: PendingMutationEntity, refused: ApiResult.Refused) {
    Log.i(TAG, "${row.kind} refused (${refused.rawCode}): the next poll reads the whole policy")
    // With no etag, the next poll cannot get a not-modified answer and reads the whole policy.
    tokens.setPolicyEtag(null)
  }

  /**
   * The server did not answer: keep the row and stop the queue, recording
   * a broken answer.
   *
   * After [MAX_BROKEN_ATTEMPTS] `Broken` answers the row is parked instead,
   * so the mutations behind it can drain.
   */
  private suspend fun defer(row: PendingMutationEntity, result: ApiResult<*>): Outcome {
    val reason =
        when (result) {
          is ApiResult.Offline -> result.cause.javaClass.simpleName
          is ApiResult.Broken -> "http ${result.httpStatus}"
          ApiResult.Unauthorized -> "unauthorized"
          else -> "unknown"
        }
    // Only a Broken answer is recorded, so attempts counts broken answers alone: Offline and
    // Unauthorized always keep the row and stop the queue.
    if (result !is ApiResult.Broken) return Outcome.STOP
    outbox.recordFailure(row.seq, reason)

    // row.attempts was read before recordFailure ran, so the +1 counts this answer. A row read at
    // 19 attempts is parked on this, its 20th, failure.
    if (row.attempts + 1 >= MAX_BROKEN_ATTEMPTS) {
      return park(row, reason)
    }
    // Stopping rather than skipping keeps later mutations from overtaking this one. The row is
    // tried again on the next drain.
    return Outcome.STOP
  }

  /**
   * Drops the row, marks what it changes refused (a rule with [PARKED_CODE]) and lets the drainer
   * move past it.
   */
  private suspend fun park(row: PendingMutationEntity, reason: String): Outcome {
    Log.e(
        TAG,
        "Parking ${row.kind} after ${row.attempts + 1} broken answers ($reason)" +
            " - it is blocking the queue",
    )
    // Each kind marks its own entity refused, as its refusal does; a rule's also drops the row.
    when (row.kind) {
      "create_custom_mode" -> customModes.markCreateRefused(row.clientId)
      "set_factor" -> factorTerms.markRefused(row.clientId, PARKED_CODE)
      "start_session" -> sessions.markSyncState(row.clientId, "refused")
      "create_app_rule", "create_site_rule", "patch_rule", "delete_rule" -> {
        rules.markRefused(row.clientId, PARKED_CODE, row.seq)
        return Outcome.CONTINUE
      }
    }
    outbox.remove(row.seq)
    return Outcome.CONTINUE
  }

  // The entity keeps the mutation's local createdAt rather than any time from the server.
  private fun ruleEntityOf(view: RuleView, row: PendingMutationEntity) =
      RuleViews.toEntity(view, row.createdAt)

  private companion object {
    const val TAG = "AdultsOutbox"
    // One drain sends at most 8 rows; the rest wait for the next call even when all of these
    // succeed.
    const val BATCH = 8
    // Raw server code compared with Refused.rawCode. A delete refused with it counts as done.
    const val RULE_NOT_FOUND = "rule_not_found"
    // Refusal code stored on a parked rule or factor, so it can be told apart from a real server
    // refusal.
    const val PARKED_CODE = "parked_unsendable"

    /** How many `Broken` answers a mutation may collect before being parked. */
    const val MAX_BROKEN_ATTEMPTS = 20
  }
}
