/*
 * Edits a user's profile: it collects the account state from the view model, copies name and phone
 * into local fields once, and holds a newly picked photo as base64 text plus a preview bitmap
 * until save. The photo path runs from the picker's callback through readAvatar, which returns
 * both the base64 JPEG and the bitmap that AvatarPicker shows. AvatarPicker shows the new preview
 * first, then the stored photo, then an initial, then a glyph. ReadOnlyGroup lays out the email,
 * membership date and trial rows in one card. Save sends the local values to the view model, which
 * reports back through a toast.
 */
package com.obtalio.adults.ui.account

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obtalio.adults.R
import com.obtalio.adults.ui.UiFormats
import com.obtalio.core.design.Spacing
import com.obtalio.core.design.ObtalioTheme
import com.obtalio.core.design.components.PrimaryButton
import com.obtalio.core.design.components.ObtalioTopBar
import com.obtalio.core.design.components.ObtalioTextField
import com.obtalio.core.design.components.ObtalioToastHost
import com.obtalio.core.design.components.FieldLabel
import com.obtalio.core.design.components.GlyphIcon
import com.obtalio.core.design.components.Glyph
import com.obtalio.core.design.components.avatarInitial
import com.obtalio.core.design.components.rememberAvatarBitmap
import com.obtalio.core.design.components.obtalioCard
import com.obtalio.core.design.components.InsetDivider
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * The avatar is downsampled and re-encoded to a small JPEG before it is saved with the profile,
 * as base64 text.
 */
private const val AVATAR_PX = 384
/**
 * Passed to Bitmap.compress as the JPEG quality on its 0–100 scale.
 */
private const val AVATAR_QUALITY = 80

/**
 * Sets both the on-screen circle and the size passed to rememberAvatarBitmap when it loads the
 * stored photo.
 */
private val AVATAR_SIZE: Dp = 96.dp
/**
 * The badge sits over the avatar's bottom-end corner, inside the same 96 dp box.
 */
private val BADGE_SIZE: Dp = 28.dp

/**
 * Profile page:
 *  - editable group: AvatarPicker + 2 fields (name, phone);
 *  - read-only group: email, "member since" when the timestamp exists, and the trial window when
 *    both trial timestamps exist.
 * Photo picking uses the Photo Picker (no runtime permission). Everything persists at save —
 * edits are local until then.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: AccountViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val toastMessage by viewModel.toastMessage.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the save button's onClick lambda.
    val savedMessage = stringResource(R.string.profile_saved)

    // One refetch per visit.
    LaunchedEffect(Unit) { viewModel.refresh() }

    // Set once, when the fields are first filled from server state; it also gates the save button.
    var loaded by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    /** BASE64 JPEG while a new photo is chosen; null = keep the stored URL untouched. */
    var avatarBase64 by remember { mutableStateOf<String?>(null) }
    /** Preview of the NEW photo only — otherwise the stored one loads from its URL. */
    var avatarBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // Runs again whenever email, name or phone changes, but copies values only the first time name
    // or email is non-blank. Later refreshes therefore never overwrite what the user has typed. If
    // both stay blank, loaded stays false and save stays disabled.
    LaunchedEffect(state.email, state.name, state.phone) {
        if (!loaded && (state.name.isNotBlank() || state.email.isNotBlank())) {
            name = state.name
            phone = state.phone
            loaded = true
        }
    }

    // A null uri means the user closed the picker; a null from readAvatar means decoding failed.
    // In both cases the earlier pick, or the stored photo, stays as it is.
    val pickAvatar = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        val (base64, preview) = readAvatar(context.contentResolver, uri) ?: return@rememberLauncherForActivityResult
        avatarBase64 = base64
        avatarBitmap = preview
    }

    // The outer Box lets the toast host draw over the scrolling column.
    Box(modifier = modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ObtalioTopBar(title = stringResource(R.string.profile_title), onBack = onBack)

            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = Spacing.gutter)
                        .padding(top = Spacing.md, bottom = Spacing.xl),
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                // Centered avatar with a pencil badge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    // The initial comes from the server-side name in state, not from the name
                    // being edited.
                    AvatarPicker(
                        preview = avatarBitmap,
                        storedUrl = state.avatarUrl,
                        initial = avatarInitial(state.name),
                        onPick = {
                            pickAvatar.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                    )
                }

                // Both fields write only to local state; nothing reaches the view model until
                // save.
                ObtalioTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = stringResource(R.string.auth_name),
                )
                // Forced left-to-right so digits and plus signs keep their order in right-to-left
                // locales.
                ObtalioTextField(
                    value = phone,
                    onValueChange = { phone = it },
                    label = stringResource(R.string.auth_phone),
                    keyboardType = KeyboardType.Phone,
                    ltr = true,
                )

                // Rebuilt on every composition, in this order: email, member since (only when
                // provisionedAtMs is set), then trial.
                val readOnly =
                    buildList {
                        add(ReadOnlyFact(stringResource(R.string.auth_email), state.email, ltr = true))
                        state.provisionedAtMs?.let {
                            add(
                                ReadOnlyFact(
                                    stringResource(R.string.profile_since),
                                    UiFormats.date(it, state.zone),
                                ),
                            )
                        }
                        // Trial row only when both timestamps exist.
                        if (state.trialStartedAtMs != null && state.trialEndsAtMs != null) {
                            // Smart casts do not work through the delegated state, so the two
                            // values checked above are asserted non-null here.
                            add(
                                ReadOnlyFact(
                                    stringResource(R.string.profile_trial),
                                    stringResource(
                                        R.string.profile_trial_window,
                                        UiFormats.shortDate(state.trialStartedAtMs!!, state.zone),
                                        UiFormats.shortDate(state.trialEndsAtMs!!, state.zone),
                                    ),
                                ),
                            )
                        }
                    }
                ReadOnlyGroup(readOnly)

                // A null avatarB64 keeps the stored photo. The button stays disabled until the
                // fields have been filled and while the name is blank; "  " counts as blank.
                PrimaryButton(
                    label = stringResource(R.string.common_save),
                    onClick = {
                        viewModel.saveProfile(
                            name = name,
                            phone = phone,
                            avatarB64 = avatarBase64,
                            savedMessage = savedMessage,
                        )
                    },
                    enabled = loaded && name.isNotBlank(),
                )
            }
        }
        // Drawn after the column, so it sits on top; dismissal is passed back to the view model.
        ObtalioToastHost(message = toastMessage, onDismiss = viewModel::dismissToast)
    }
}

/**
 * Draws one circular avatar that opens the picker on tap, with a pencil badge over its bottom-end
 * corner. The picture is chosen by precedence: the fresh preview, then the loaded stored bitmap,
 * then the initial, then a user glyph.
 */
@Composable
private fun AvatarPicker(
    preview: Bitmap?,
    storedUrl: String?,
    initial: Char?,
    onPick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The stored bitmap can be null, for example when there is no URL, and the code below then
    // falls back.
    val storedBitmap = rememberAvatarBitmap(storedUrl, AVATAR_SIZE)
    // A freshly picked photo wins over the stored one.
    val previewBitmap = remember(preview) { preview?.asImageBitmap() }
    // A preview is non-null only after a successful pick, so it hides the stored photo until the
    // screen leaves composition.
    val shown = previewBitmap ?: storedBitmap
    // The whole box, badge included, is one button-role click target.
    Box(
        modifier =
            Modifier
                .size(AVATAR_SIZE)
                .clickable(role = Role.Button, onClick = onPick),
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes before the background so the fill is round, and the Image inside is
        // clipped again to the circle after cropping.
        Box(
            modifier =
                Modifier
                    .size(AVATAR_SIZE)
                    .foilRing()
                    .clip(CircleShape)
                    .background(colors.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            // Branches are checked in order; the glyph shows only when there is neither a bitmap
            // nor an initial.
            when {
                shown != null ->
                    Image(
                        bitmap = shown,
                        contentDescription = null,
                        modifier = Modifier.size(AVATAR_SIZE).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )

                initial != null -> Text(initial.toString(), color = ObtalioTheme.colors.accent, style = MaterialTheme.typography.displaySmall)

                else -> GlyphIcon(Glyph.USER, tint = colors.onSurfaceVariant, size = 36.dp)
            }
        }
        // Aligned inside the outer Box and drawn after the circle, so it overlaps the avatar's
        // edge.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(BADGE_SIZE)
                    .background(ObtalioTheme.colors.accentFill, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GlyphIcon(Glyph.PENCIL, tint = ObtalioTheme.colors.onAccentFill, size = 14.dp)
        }
    }
}

/**
 * One card with a thin inset divider between rows and a label above each value.
 */
@Composable
private fun ReadOnlyGroup(facts: List<ReadOnlyFact>) {
    // All rows share one card; the card styling comes from obtalioCard.
    Column(modifier = Modifier.fillMaxWidth().obtalioCard()) {
        // A divider goes only before rows after the first, so n rows get n−1 dividers.
        facts.forEachIndexed { index, fact ->
            if (index > 0) InsetDivider(startInset = Spacing.rowPaddingHorizontal)
            // Merging descendants makes screen readers read each label and its value as one item.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) {}
                        .padding(horizontal = Spacing.rowPaddingHorizontal, vertical = Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(Spacing.xxs),
            ) {
                // Same label as the input fields.
                FieldLabel(fact.label)
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                    // A blank value, such as an empty email, is shown as "-" so the row never
                    // looks empty.
                    Text(
                        text = fact.value.ifBlank { "-" },
                        color = MaterialTheme.colorScheme.onSurface,
                        style =
                            with(ObtalioTheme.textStyles.rowTitle) {
                                // Only facts with ltr set, the email here, get a forced
                                // left-to-right direction; the others keep the theme style
                                // unchanged.
                                if (fact.ltr) copy(textDirection = TextDirection.Ltr) else this
                            },
                    )
                }
            }
        }
    }
}

/**
 * Downsample to [AVATAR_PX] (memory-safe two-pass decode), encode JPEG at [AVATAR_QUALITY], and
 * return (base64, preview). Null on any decode failure — the picker then keeps what was on screen.
 */
private fun readAvatar(
    resolver: ContentResolver,
    uri: Uri,
): Pair<String, Bitmap>? =
    try {
        // First pass: inJustDecodeBounds reads only the dimensions, with no pixels. If the stream
        // cannot be opened, the bounds stay unfilled, and the coerceAtLeast(1) below then gives a
        // sample size of 1.
        val bounds =
            BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { opts ->
                resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            }
        val sampled =
            BitmapFactory.Options().apply {
                // The largest power of two not above longest side / 384. For 4000×3000: 4000/384 =
                // 10, highestOneBit gives 8, and the decode is 500×375. For 300×200: 300/384 = 0,
                // highestOneBit(0) = 0, and max(1, 0) gives 1.
                inSampleSize =
                    max(
                        1,
                        Integer.highestOneBit(
                            max(bounds.outWidth, bounds.outHeight).coerceAtLeast(1) / AVATAR_PX,
                        ),
                    )
            }
        // A second stream is opened because the first was used up by the bounds pass. If the
        // stream is null or the decode fails, readAvatar returns null straight away.
        var bitmap =
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, sampled) }
                ?: return null
        // Exact final scale (power-of-two sampling only gets close).
        val scale = AVATAR_PX.toFloat() / max(bitmap.width, bitmap.height)
        // Only shrinks: 500×375 scales by 0.768 to 384×288, while a 300×200 image (scale 1.28)
        // keeps its size.
        if (scale < 1f) {
            bitmap =
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    /* filter = */ true,
                )
        }
        // Encoded in memory; NO_WRAP keeps the base64 on one line, without newline characters.
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, AVATAR_QUALITY, out)
        // The same bitmap that was encoded becomes the preview, so what the user sees matches what
        // is saved.
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) to bitmap
    } catch (e: Exception) {
        // Logged only; the caller keeps what was on screen.
        Log.w("AdultsProfile", "Could not read the picked image", e)
        // Any exception ends as null, the same result as a failed decode.
        null
    }
