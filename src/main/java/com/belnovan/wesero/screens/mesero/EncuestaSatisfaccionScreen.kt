/*
 * Runs a customer satisfaction survey for one order, then shows a thank-you screen with a note
 * about tipping. EncuestaSatisfaccionScreen keeps the current step, four nullable yes/no answers
 * and the suggestion text as remembered local state. FilaSiNoPregunta draws each question and
 * sends the chosen value back through a callback. Submitting builds an EncuestaSatisfaccion and
 * passes it to EncuestaViewModel.guardarEncuesta, whose completion lambda switches the step to the
 * thank-you screen. That screen shortens the waiter's name with nombreCortoMesero. The view
 * model's guardando and error flows control the submit button and the error text, and onFinalizar
 * is called from the close icon, the skip button and the thank-you button.
 */
package com.belnovan.wesero.screens.mesero

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belnovan.wesero.data.entidades.EncuestaSatisfaccion
import com.belnovan.wesero.viewmodels.EncuestaViewModel

// Preguntas solo con "Sí" / "No" en la UI; valores de `EncuestaSatisfaccion` permanecen booleanos.
private val PREGUNTAS_SI_NO = listOf(
    PreguntaBinaria(1, "¿Consideras que te atendieron de forma amable y profesional?"),
    PreguntaBinaria(2, "¿El tiempo de espera de tu pedido fue adecuado?"),
    PreguntaBinaria(3, "¿La calidad y presentación de la comida cumplieron tus expectativas?"),
    PreguntaBinaria(4, "¿Recomendarías este restaurante a familiares o amigos?")
)

/** Primer nombre para el mensaje final (propina); si no hay ninguna palabra, el nombre recortado. */
private fun nombreCortoMesero(nombreCompleto: String): String =
    nombreCompleto.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.firstOrNull() ?: nombreCompleto.trim()

/**
 * Holds the answers and submits only when all four are non-null and no save is in progress.
 * ordenId, mesa, meseroId and meseroNombre are not shown in the form; they are copied unchanged
 * into the saved record. The default viewModel() returns the EncuestaViewModel scoped to the
 * current ViewModelStoreOwner, so the guardando and error state read here belong to that shared
 * instance.
 */
@Composable
fun EncuestaSatisfaccionScreen(
    ordenId: String,
    mesa: String,
    meseroId: String,
    meseroNombre: String,
    onFinalizar: () -> Unit,
    viewModel: EncuestaViewModel = viewModel()
) {
    // The screen always starts on the form. remember keeps the step across recompositions, so when
    // it becomes Agradecimiento the form is replaced until the composable leaves composition.
    var paso by remember { mutableStateOf(PasoEncuestaCliente.Formulario) }
    // Each answer starts as null, meaning "not answered yet", which is separate from false ("No").
    // The submit gate uses this difference to require an explicit choice on every question.
    var respuestaAmable by remember { mutableStateOf<Boolean?>(null) }
    var respuestaTiempo by remember { mutableStateOf<Boolean?>(null) }
    var respuestaCalidad by remember { mutableStateOf<Boolean?>(null) }
    var respuestaRecomendar by remember { mutableStateOf<Boolean?>(null) }
    // The suggestion is optional: an empty or whitespace-only value is still sent, and it is
    // trimmed when the record is built.
    var textoMejora by remember { mutableStateOf("") }

    // collectAsState recomposes the screen whenever the view model updates these values. guardando
    // both disables submitting and swaps the button content for a spinner.
    val guardando by viewModel.guardando.collectAsState()
    val errorGuardado by viewModel.error.collectAsState()

    // Keyed on ordenId, so this runs on first composition and again whenever a different order is
    // passed in. It clears a save error left over from an earlier attempt and puts the screen back
    // on the form step.
    LaunchedEffect(ordenId) {
        viewModel.limpiarError()
        paso = PasoEncuestaCliente.Formulario
    }

    val bg = Brush.verticalGradient(
        colors = listOf(Color(0xFF0A1A2C), Color(0xFF0D2540))
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bg),
        contentAlignment = Alignment.TopStart
    ) {
        // The step picks one of the two screens for the whole Box. The form's remembered answers
        // stay in this scope while the thank-you screen is showing.
        when (paso) {
            // Receives the full waiter name and shortens it itself. onFinalizar becomes its
            // continue action, so leaving after a successful submit goes to the same place as
            // closing or skipping.
            PasoEncuestaCliente.Agradecimiento -> PantallaAgradecimientoPropinaCliente(
                meseroNombreCompleto = meseroNombre,
                onContinuar = onFinalizar
            )

            PasoEncuestaCliente.Formulario -> Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Closing calls onFinalizar straight away. Nothing is saved, and any answers
                    // already given are dropped along with the screen.
                    IconButton(onClick = onFinalizar) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Cerrar sin enviar",
                            tint = Color.White
                        )
                    }
                    // weight(1f) gives the title column all the row width left after the close
                    // icon, so long titles wrap instead of pushing the icon away.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Tu opinión importa",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            "4 preguntas rápidas (Sí / No) + una sugerencia opcional",
                            color = Color(0xFF4A6A8A),
                            fontSize = 12.sp
                        )
                    }
                }
                HorizontalDivider(color = Color(0xFF1A3A5C))

                // weight(1f) limits this column to the height left under the fixed header. That
                // gives verticalScroll a finite viewport, so only the questions and the button
                // scroll.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Ayúdanos a mejorar con menos de un minuto.",
                        color = Color(0xFFB0D4F1),
                        fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center
                    )

                    // Each row takes its question by a fixed index into PREGUNTAS_SI_NO and writes
                    // to its own state. Indexes 0 to 3 must stay in the same order as the p1 to p4
                    // fields set on submit: amable, tiempo, calidad, recomendar.
                    FilaSiNoPregunta(
                        pregunta = PREGUNTAS_SI_NO[0],
                        valor = respuestaAmable,
                        onValor = { respuestaAmable = it }
                    )
                    FilaSiNoPregunta(
                        pregunta = PREGUNTAS_SI_NO[1],
                        valor = respuestaTiempo,
                        onValor = { respuestaTiempo = it }
                    )
                    FilaSiNoPregunta(
                        pregunta = PREGUNTAS_SI_NO[2],
                        valor = respuestaCalidad,
                        onValor = { respuestaCalidad = it }
                    )
                    FilaSiNoPregunta(
                        pregunta = PREGUNTAS_SI_NO[3],
                        valor = respuestaRecomendar,
                        onValor = { respuestaRecomendar = it }
                    )

                    Text(
                        "¿Qué mejorarías de tu experiencia?",
                        color = Color(0xFF4FC3F7),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        "Opcional — puedes dejarlo en blanco",
                        color = Color(0xFF4A6A8A),
                        fontSize = 11.sp
                    )
                    // The field shows between 2 and 4 lines. Sentence capitalization is only a
                    // hint to the soft keyboard and does not change text that is typed or pasted.
                    OutlinedTextField(
                        value = textoMejora,
                        onValueChange = { textoMejora = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Ej. un poco más rápida la primera ronda…", color = Color(0xFF5C7486)) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        maxLines = 4,
                        minLines = 2,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            cursorColor = Color(0xFF4FC3F7),
                            focusedBorderColor = Color(0xFF4FC3F7),
                            unfocusedBorderColor = Color(0xFF2A4A6A)
                        )
                    )

                    // errorGuardado is a delegated `by` property, so Kotlin can't smart-cast it
                    // after the null check. The elvis only supplies the non-null String that Text
                    // needs.
                    if (errorGuardado != null) {
                        Text(
                            errorGuardado ?: "",
                            color = Color(0xFFFF6B6B),
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    Spacer(Modifier.height(8.dp))

                    // Computed on every recomposition. For example, three answers set with one
                    // still null gives false; all four set while guardando is false gives true.
                    // The same value drives both the button's enabled flag and the guard inside
                    // onClick.
                    val listoParaEnviar = !guardando && respuestaAmable != null &&
                            respuestaTiempo != null &&
                            respuestaCalidad != null &&
                            respuestaRecomendar != null
                    // The onClick guard repeats the enabled check using the value captured in this
                    // composition. `== true` turns each Boolean? into a Boolean; after the gate
                    // each answer is non-null, so a "No" on the waiting-time question becomes
                    // p2TiempoEsperaOk = false.
                    Button(
                        onClick = {
                            if (!listoParaEnviar) return@Button
                            val enc = EncuestaSatisfaccion(
                                ordenId = ordenId,
                                mesa = mesa,
                                meseroId = meseroId,
                                meseroNombre = meseroNombre,
                                p1AtencionAmable = respuestaAmable == true,
                                p2TiempoEsperaOk = respuestaTiempo == true,
                                p3ComidaExpectativas = respuestaCalidad == true,
                                p4Recomendaria = respuestaRecomendar == true,
                                sugerenciaMejora = textoMejora.trim()
                            )
                            viewModel.guardarEncuesta(enc) {
                                // This lambda is the only way the screen reaches the thank-you
                                // step. When, and whether, it runs depends on guardarEncuesta.
                                paso = PasoEncuestaCliente.Agradecimiento
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        enabled = listoParaEnviar,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF4FC3F7),
                            contentColor = Color(0xFF0A1A2C),
                            disabledContainerColor = Color(0xFF1A3A5C),
                            disabledContentColor = Color(0xFF3A5A7A)
                        )
                    ) {
                        // While saving, a 22dp spinner tinted with the button's content colour
                        // replaces the send icon, and the label changes. The button is disabled at
                        // the same time because listoParaEnviar is false.
                        if (guardando) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color(0xFF0A1A2C),
                                strokeWidth = 2.dp
                            )
                            Spacer(Modifier.width(10.dp))
                        } else {
                            Icon(
                                Icons.AutoMirrored.Filled.Send,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(
                            if (guardando) "Enviando…" else "Enviar encuesta",
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // Skipping behaves the same as the close icon: it calls onFinalizar and saves
                    // nothing.
                    TextButton(
                        onClick = onFinalizar,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        Text("Omitir por ahora", color = Color(0xFF90A4AE))
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Thanks the customer and shows a tipping note that names the waiter by first name when one is
 * available. Its single button calls onContinuar.
 */
@Composable
private fun PantallaAgradecimientoPropinaCliente(
    meseroNombreCompleto: String,
    onContinuar: () -> Unit
) {
    // Recomputed only when the full name changes. For example, "  Ana María López " becomes "Ana".
    // A blank input such as "" splits into [""], which the filter removes, so the fallback returns
    // the trimmed, still blank, name.
    val nombreMesero = remember(meseroNombreCompleto) {
        nombreCortoMesero(meseroNombreCompleto)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(12.dp))
        Surface(
            modifier = Modifier.size(88.dp),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF14324A)
        ) {
            // A padding of 18dp around a 52dp icon adds up to 18 + 52 + 18 = 88dp, exactly the
            // Surface size, so the trophy fills the tile and sits centred.
            Icon(
                Icons.Default.EmojiEvents,
                contentDescription = null,
                tint = Color(0xFFD4AF37),
                modifier = Modifier
                    .padding(18.dp)
                    .size(52.dp)
            )
        }
        Text(
            text = "¡Gracias por tu tiempo!",
            color = Color.White,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            text = "Tu opinión nos ayuda a mejorar la experiencia de todos.",
            color = Color(0xFFB0D4F1),
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF112030)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Una nota sobre el servicio",
                    color = Color(0xFFFFD54F),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The note always has three paragraphs separated by blank lines: a fixed opening,
                // a middle paragraph that depends on the name, and a fixed closing sentence.
                val nota = buildString {
                    append(
                        "En muchos restaurantes, la propina es una forma habitual y voluntaria de reconocer " +
                            "cuando el servicio fue atento y profesional."
                    )
                    // A blank short name, from an empty or whitespace-only meseroNombre, uses the
                    // impersonal wording, so the text never reads "Si  te atendió".
                    if (nombreMesero.isNotBlank()) {
                        append("\n\n")
                        append("Si ")
                        append(nombreMesero)
                        append(
                            " te atendió bien, una propina acorde con lo que recibiste —" +
                                "como suele ser entre el 10 % y el 15 % en varios establecimientos, " +
                                "o la costumbre del lugar— llega de manera directa al esfuerzo del personal de meseros."
                        )
                    } else {
                        append("\n\n")
                        append(
                            "Si quedaste satisfecho con la atención, una propina acorde con lo que recibiste " +
                                "—como suele ser entre el 10 % y el 15 % en varios establecimientos, " +
                                "o la costumbre del lugar— reconoce el trabajo del personal de meseros."
                        )
                    }
                    append("\n\n")
                    append(
                        "La decisión es siempre tuya; lo importante es que salgas contento con tu visita."
                    )
                }
                Text(
                    nota,
                    color = Color(0xFFCFD8DC),
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                    textAlign = TextAlign.Start
                )
            }
        }

        Text(
            text = "¡Te esperamos pronto!",
            color = Color(0xFF4FC3F7),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 8.dp)
        )

        Spacer(Modifier.height(32.dp))
        // Only way forward from this screen; continuing is left to the caller's onContinuar.
        Button(
            onClick = onContinuar,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF4FC3F7),
                contentColor = Color(0xFF0A1A2C)
            )
        ) {
            Text("Volver al inicio", fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Stateless row that shows pregunta.texto above two chips. The selection comes only from valor:
 * true highlights "Sí", false highlights "No", and null highlights neither. Each chip reports a
 * fixed value, so tapping an already selected chip sends the same value again, and the row can
 * never set an answer back to null.
 */
@Composable
private fun FilaSiNoPregunta(
    pregunta: PreguntaBinaria,
    valor: Boolean?,
    onValor: (Boolean) -> Unit
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = Color(0xFF112030)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                pregunta.texto,
                color = Color.White,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                fontWeight = FontWeight.Medium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both chips use weight(1f), so each gets half of the row width that is left after
                // the 10dp gap.
                FilterChip(
                    modifier = Modifier.weight(1f),
                    selected = valor == true,
                    onClick = { onValor(true) },
                    label = { Text("Sí", maxLines = 1) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color(0xFF1A2A3A),
                        labelColor = Color(0xFF81C784),
                        selectedContainerColor = Color(0xFF1B5E20),
                        selectedLabelColor = Color.White
                    )
                )
                FilterChip(
                    modifier = Modifier.weight(1f),
                    selected = valor == false,
                    onClick = { onValor(false) },
                    label = { Text("No", maxLines = 1) },
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color(0xFF1A2A3A),
                        labelColor = Color(0xFFFF8A80),
                        selectedContainerColor = Color(0xFF5D1A1A),
                        selectedLabelColor = Color.White
                    )
                )
            }
        }
    }
}
