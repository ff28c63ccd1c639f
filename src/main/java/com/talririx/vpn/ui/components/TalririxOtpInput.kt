package com.talririx.vpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Champ de saisie OTP à 6 patches visuels.
 *
 * Architecture : un [BasicTextField] invisible (textStyle transparent, cursorBrush transparent)
 * gère la saisie clavier ; les 6 slots sont des [Box] purement visuels qui reflètent la valeur via
 * [decorationBox].
 *
 * Paliers de couleur du patch (selon l'état du champ) :
 *  - Vide, hors curseur :             [SlotBg] + [BorderNormal]
 *  - En cours de saisie :             [SlotBgActive] + [BorderActive] sur le patch courant
 *  - Chiffre saisi :                  [SlotBgActive] + [BorderNormal] ([BorderActive] sur le dernier chiffre si focalisé)
 *  - Erreur :                         [BorderError] sur tous les patches
 *
 * @param value     Valeur courante du champ (0 à 6 chiffres).
 * @param onValueChange Appelé à chaque changement de saisie.
 * @param isError   Passe les patches en couleur d'erreur (rouge).
 * @param enabled   Quand false, le champ n'accepte aucune saisie.
 */
@Composable
fun TalririxOtpInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    enabled: Boolean = true,
) {
    val focusManager = LocalFocusManager.current
    val interactionSource = remember { MutableInteractionSource() }
    // This focus state comes from the same source passed to the field, so slots are highlighted
    // only while the hidden field holds focus.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // The selection is rebuilt at the end of the text on every composition. The caret therefore
    // always sits after the last digit, and edits can only append or delete at the end.
    BasicTextField(
        value = TextFieldValue(text = value, selection = TextRange(value.length)),
        onValueChange = { newTfv ->
            if (enabled) {
                // Non-digits are dropped before truncating to the code length. For example,
                // pasting "12-34 56 78" gives "123456", and input with no digits gives "".
                val filtered = newTfv.text.filter { it.isDigit() }.take(OTP_LENGTH)
                onValueChange(filtered)
            }
        },
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
        cursorBrush = SolidColor(Color.Transparent),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        singleLine = true,
        interactionSource = interactionSource,
        decorationBox = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This draws exactly OTP_LENGTH slots whatever the value's length. A longer value
                // passed by the caller shows only its first six characters.
                repeat(OTP_LENGTH) { index ->
                    OtpSlot(
                        index = index,
                        value = value,
                        isFocused = isFocused,
                        isError = isError,
                        modifier = Modifier
                            .weight(1f)
                            .height(SLOT_H),
                    )
                }
            }
            // it est transparent — invoqué pour capter les interactions du champ invisible
            it()
        },
    )
}

/**
 * Draws one slot from the shared value; its state depends only on index, value length, focus and
 * error.
 */
@Composable
private fun OtpSlot(
    index: Int,
    value: String,
    isFocused: Boolean,
    isError: Boolean,
    modifier: Modifier,
) {
    // This is null for every slot at or beyond value.length, and null marks the slot as empty.
    val digit = value.getOrNull(index)

    // Curseur actif : champ focalisé ET patch cible = premier patch vide
    val isCurrentCursor = isFocused &&
        index == value.length.coerceAtMost(OTP_LENGTH - 1) &&
        digit == null

    // Dernier chiffre saisi, champ focalisé
    val isLastDigit = isFocused && digit != null && index == value.length - 1

    // Error wins over the active colours, but the thicker 1.5 dp border still follows cursor and
    // last-digit state.
    val borderColor = when {
        isError                  -> BorderError
        // With value "123" and focus, slot 2 (last digit) and slot 3 (cursor) are both outlined.
        // When all six are filled, no cursor shows and only slot 5 is outlined.
        isCurrentCursor || isLastDigit -> BorderActive
        else                     -> BorderNormal
    }
    // The cursor slot takes the filled background even though it has no digit yet.
    val slotBg = if (digit != null || isCurrentCursor) SlotBgActive else SlotBg

    Box(
        modifier = modifier
            .background(slotBg, RoundedCornerShape(CORNER))
            .border(
                if (isCurrentCursor || isLastDigit) 1.5.dp else 1.dp,
                borderColor,
                RoundedCornerShape(CORNER),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A slot with no digit that is not the cursor renders nothing, so only the background and
        // border show.
        when {
            digit != null -> Text(
                text = digit.toString(),
                color = DigitColor,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // This draws a static bar in place of the hidden field's transparent caret.
            isCurrentCursor -> Box(
                modifier = Modifier
                    .width(1.5.dp)
                    .height(22.dp)
                    .background(BorderActive),
            )
            // Patch vide au repos : aucun contenu
        }
    }
}

// Nombre de chiffres du code
private const val OTP_LENGTH = 6

// Fond de patch vide, au repos
private val SlotBg = Color(0xFFF8F9FB)

// Fond de patch actif ou rempli
private val SlotBgActive = Color(0xFFFFFFFF)

// Bordure au repos
private val BorderNormal = Color(0xFFDDE2EA)

// Bordure du patch courant / dernier chiffre saisi, couleur du curseur
private val BorderActive = Color(0xFFB2FF33)

// Bordure en état d'erreur
private val BorderError = Color(0xFFFF3B6B)

// Couleur du chiffre OTP saisi
private val DigitColor = Color(0xFF101114)

/**
 * Only the height is fixed; the width comes from the weight in the row.
 */
private val SLOT_H = 52.dp
private val CORNER = 13.dp
