package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each lambda is built once when the object is first used, so callers pass the same instance on
 * every recomposition instead of a new one.
 * Lambdas composables sin capturas usadas por la pantalla de reportes secundarios.
 */
internal object ComposableSingletons {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts, so it keeps pointing backward there.
     */
    val arrowBackIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = Color.White,
        )
    }

    val shareIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = "Exportar",
            tint = Color(0xFFFFD700),
        )
    }

    /** Header section for Top Products list. */
    val topProductsHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A null contentDescription keeps this decorative icon out of screen readers; the Text
            // beside it carries the label.
            Icon(
                Icons.Filled.LocalFireDepartment,
                null,
                tint = Color(0xFFFF6D00),
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = "Platillos más vendidos",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = Color(0xFFFFD700),
            )
        }
    }

    /** Empty state text for Top Products. */
    val noSalesText: @Composable LazyItemScope.() -> Unit = @Composable {
        Text(
            "Aún no hay ventas en este período",
            color = Color(0xFF8B5A5A),
            fontSize = 13.sp,
        )
    }

    /** Section header for Performance by Waiter. */
    val waiterHeader: @Composable LazyItemScope.() -> Unit = @Composable {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Decorative like the fire icon; the header text alone is announced.
            Icon(
                Icons.Filled.Person,
                null,
                tint = Color(0xFF81C784),
                modifier = Modifier.size(18.dp),
            )
            Text(
                text = "Rendimiento por Mesero",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = Color(0xFFFFD700),
            )
        }
    }

    /** Small rounded bar (36x4 dp) drawn as a handle. */
    val ventasDragHandle: @Composable () -> Unit = @Composable {
        // Padding comes before background, so only the 36x4 dp area is filled and the padding
        // stays transparent spacing. A 2 dp corner radius on a 4 dp height fully rounds both ends.
        Box(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 6.dp)
                .width(36.dp)
                .height(4.dp)
                .background(Color(0xFF5A2020), RoundedCornerShape(2.dp)),
        )
    }

    /** PDF export button content. */
    val shareButtonText: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver lets this be passed straight as a Button's content slot.
        Text(
            "Compartir PDF",
            fontWeight = FontWeight.Bold,
            color = Color.White,
        )
    }

    /** 24dp spacer list item. */
    val spacer: @Composable LazyItemScope.() -> Unit = @Composable {
        // Only usable inside a lazy list item, because of its LazyItemScope receiver.
        Spacer(Modifier.height(24.dp))
    }

    /** Excel (CSV) export button content. */
    val shareCsvText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "Compartir Excel (CSV)",
            fontWeight = FontWeight.Bold,
            color = Color(0xFF81C784),
        )
    }

    /** Ícono de asignación de 80 dp. */
    val assignmentIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Assignment, null, Modifier.size(80.dp), tint = Color(0xFF5A2020)) }

    /** Separador vertical de 24 dp para listas. */
    val encuestasSpacer: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(24.dp)) }

    /** Ícono de comida de 80 dp. */
    val fastfoodIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.Fastfood, null, Modifier.size(80.dp), tint = Color(0xFF5A2020)) }

    /**
     * Same 24 dp vertical gap as encuestasSpacer, kept as a separate value, so changing this height
     * affects only the lists that pass this lambda. Being a val in an object, it is one lambda
     * instance for the whole process and captures nothing, so every use receives the same
     * reference.
     */
    val platillosSpacer: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(24.dp)) }

    /** Ícono de evento disponible de 80 dp. */
    val eventAvailableIcon: @Composable () -> Unit =
        { Icon(Icons.Filled.EventAvailable, null, Modifier.size(80.dp), tint = Color(0xFF5A2020)) }

    /**
     * Third copy of the 24 dp list gap. Its LazyItemScope receiver means it fits only where lazy
     * list item content is expected, for example item(content = asistenciasSpacer). Keep all three
     * heights in step if the lists should space their sections alike.
     */
    val asistenciasSpacer: @Composable LazyItemScope.() -> Unit =
        { Spacer(Modifier.height(24.dp)) }

    /** Nota que indica que el cierre se hace automáticamente al fin de la jornada. */
    val cierreText: @Composable () -> Unit =
        { Text(
            "Cierre automático (fin de jornada)", color = Color(0xFFFFB74D),
            fontSize = 11.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        ) }

    /** Ícono de volver de la barra superior. */
    val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Color.White) }

    /** Barrita indicadora de 36 x 4 dp con esquinas redondeadas. */
    val exportarDragHandle: @Composable () -> Unit =
        { Box(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 6.dp)
                .size(width = 36.dp, height = 4.dp)
                .background(Color(0xFF5A2020), RoundedCornerShape(2.dp))
        ) }

    /** Contenido del botón de compartir PDF: ícono + texto. */
    val pdfButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Filled.PictureAsPdf, null, Modifier.padding(end = 8.dp), tint = Color(0xFFFFD700)
            )
            Text("Compartir PDF", color = Color.White, fontWeight = FontWeight.Bold)
        }

    /** Contenido del botón de compartir CSV: ícono verde + texto. */
    val csvButtonContent: @Composable RowScope.() -> Unit =
        {
            val verdeExcel = Color(0xFF81C784)
            Icon(Icons.Filled.TableChart, null, Modifier.padding(end = 8.dp), tint = verdeExcel)
            Text("Compartir Excel (CSV)", color = verdeExcel, fontWeight = FontWeight.Bold)
        }
}
