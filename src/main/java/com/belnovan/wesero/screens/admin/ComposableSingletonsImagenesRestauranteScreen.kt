/*
 * Holds ready-made Compose lambdas for an admin screen's text, icons, dialog titles and button
 * labels, used for renaming and removing categories and entering a business name and a CLABE. Each
 * is an object val, so each lambda is built once and the same instance is shared by every caller.
 * Callers pass them as slot content, and each carries its own colors and sizes.
 */
package com.belnovan.wesero.screens.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsImagenesRestauranteScreen {

	/**
	 * The "Volver" content description is the label screen readers announce for this back icon.
	 */
	val volverIcon =
		@Composable
		{
			Icon(
				imageVector = Icons.AutoMirrored.Filled.ArrowBack,
				contentDescription = "Volver",
				tint = Color.White,
			)
		}

	val nombreComercialLabel =
		@Composable
		{
			Text(
				"Nombre comercial",
				color = Color(0xFFFFCCCC),
			)
		}

	val nombreComercialPlaceholder =
		@Composable
		{
			Text(
				"Ej: Taquería El Sabor",
				color = Color(0xFF5A3030),
			)
		}

	val tiendaIcon =
		@Composable
		{
			// A null content description marks this store icon as decorative, so accessibility
			// services skip it.
			Icon(
				imageVector = Icons.Filled.Store,
				contentDescription = null,
				tint = Color(0xFFFF8A65),
			)
		}

	val renombrarIcon =
		@Composable
		{
			// The 20.dp size overrides the Icon default of 24.dp. The Delete icon below uses the
			// same size.
			Icon(
				imageVector = Icons.Filled.Edit,
				contentDescription = "Renombrar",
				modifier = Modifier.size(20.dp),
				tint = Color(0xFF4FC3F7),
			)
		}

	val quitarIcon =
		@Composable
		{
			Icon(
				imageVector = Icons.Filled.Delete,
				contentDescription = "Quitar del catálogo",
				modifier = Modifier.size(20.dp),
				tint = Color(0xFFFF6B6B),
			)
		}

	val clabeLabel =
		@Composable
		{
			// The label only states the 18-digit length; nothing here checks or limits the input.
			Text(
				"Clabe (18 dígitos)",
				color = Color(0xFFFFCCCC),
			)
		}

	val clabePlaceholder =
		@Composable
		{
			// The monospace font gives every placeholder digit the same width.
			Text(
				"000000000000000000",
				color = Color(0xFF5A3030),
				fontFamily = FontFamily.Monospace,
			)
		}

	/**
	 * The RowScope receiver matches the content-slot type of Material3 buttons, unlike the plain
	 * composable lambdas above.
	 */
	val quitarText: @Composable RowScope.() -> Unit =
		{
			Text(
				"Quitar",
				color = Color(0xFFFF6B6B),
				fontWeight = FontWeight.Bold,
			)
		}

	val quitarCancelarText: @Composable RowScope.() -> Unit =
		{
			Text(
				"Cancelar",
				color = Color(0xFF4FC3F7),
			)
		}

	val quitarCategoriaTitle =
		@Composable
		{
			Text(
				"Quitar categoría",
				color = Color.White,
				fontWeight = FontWeight.Bold,
			)
		}

	val renombrarCategoriaTitle =
		@Composable
		{
			Text(
				"Renombrar categoría",
				color = Color.White,
				fontWeight = FontWeight.Bold,
			)
		}

	val nuevoNombreLabel =
		@Composable
		{
			Text(
				"Nuevo nombre",
				color = Color(0xFFFFCCCC),
			)
		}

	/**
	 * This has the same content as quitarCancelarText but is kept as a separate value.
	 */
	val renombrarCancelarText: @Composable RowScope.() -> Unit =
		{
			Text(
				"Cancelar",
				color = Color(0xFF4FC3F7),
			)
		}
}
