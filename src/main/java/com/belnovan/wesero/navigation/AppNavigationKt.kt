package com.belnovan.wesero.navigation

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.belnovan.wesero.viewmodels.AsistenciaViewModel
import com.belnovan.wesero.viewmodels.CocinaViewModel
import com.belnovan.wesero.viewmodels.ConfigViewModel
import com.belnovan.wesero.viewmodels.EncuestaViewModel
import com.belnovan.wesero.viewmodels.MenuDigitalViewModel
import com.belnovan.wesero.viewmodels.MeseroViewModel
import com.belnovan.wesero.viewmodels.OrdenViewModel
import com.belnovan.wesero.viewmodels.PlatilloViewModel
import com.belnovan.wesero.viewmodels.ReportesViewModel
import com.belnovan.wesero.viewmodels.SuscripcionViewModel

// Registers every route of the app on the NavHost graph.
private fun navLambda375(
    controller: NavHostController,
    suscripcionViewModel: SuscripcionViewModel,
    configViewModel: ConfigViewModel,
    cocinaViewModel: CocinaViewModel,
    asistenciaViewModel: AsistenciaViewModel,
    menuDigitalViewModel: MenuDigitalViewModel,
    reportesViewModel: ReportesViewModel,
    meseroViewModel: MeseroViewModel,
    platilloViewModel: PlatilloViewModel,
    ordenViewModel: OrdenViewModel,
    encuestaViewModel: EncuestaViewModel,
    navGraphBuilder: NavGraphBuilder
) {
    // All view models arrive as single instances captured by every destination below. State one
    // screen writes is what later screens read, since none are created per back stack entry. Each
    // destination gets its AnimatedContentScope as this, plus the NavBackStackEntry that holds its
    // path arguments.
    navGraphBuilder.composable("carga") { entry ->
        navLambda5(controller, this, entry)
    }
    // Unlike every other destination, this one receives neither the controller nor the back stack
    // entry, so it reads no route arguments.
    navGraphBuilder.composable("login_email") {
        LoginEmailScreen()
    }
    navGraphBuilder.composable("menu") { entry ->
        navLambda27(suscripcionViewModel, controller, configViewModel, this, entry)
    }
    navGraphBuilder.composable("vincular_dispositivo") { entry ->
        navLambda30(controller, this, entry)
    }
    navGraphBuilder.composable("vincular_desde_rol") { entry ->
        navLambda33(controller, this, entry)
    }
    navGraphBuilder.composable("codigo_vinculacion") { entry ->
        navLambda36(controller, this, entry)
    }
    navGraphBuilder.composable("login_cocina") { entry ->
        navLambda54(suscripcionViewModel, controller, cocinaViewModel, this, entry)
    }
    navGraphBuilder.composable("pantalla_cocina") { entry ->
        navLambda59(suscripcionViewModel, controller, cocinaViewModel, this, entry)
    }
    navGraphBuilder.composable("login_admin") { entry ->
        navLambda70(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("panel_admin") { entry ->
        navLambda94(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("activar_licencia") { entry ->
        navLambda99(controller, suscripcionViewModel, this, entry)
    }
    navGraphBuilder.composable("control_asistencia") { entry ->
        navLambda104(controller, asistenciaViewModel, this, entry)
    }
    // Placeholder names in the pattern must match the navArgument names exactly, and a caller must
    // fill every segment in this order. "control_asistencia_supervisor/7/Norte" matches, but a
    // missing segment does not. A name value containing a slash would split into an extra segment,
    // so such values have to be URI-encoded before navigating.
    navGraphBuilder.composable(
        "control_asistencia_supervisor/{supervisorId}/{supervisorNombre}",
        arguments = listOf(
            navArgument("supervisorId", NavArgumentBuilder::navLambda105),
            navArgument("supervisorNombre", NavArgumentBuilder::navLambda106)
        )
    ) { entry ->
        navLambda111(controller, asistenciaViewModel, this, entry)
    }
    // Three segments are filled in a fixed order. "escaner_asistencia/mesero/12/Norte" gives
    // regRol "mesero", regId "12" and regNombre "Norte" before the builders convert them.
    navGraphBuilder.composable(
        "escaner_asistencia/{regRol}/{regId}/{regNombre}",
        arguments = listOf(
            navArgument("regRol", NavArgumentBuilder::navLambda112),
            navArgument("regId", NavArgumentBuilder::navLambda113),
            navArgument("regNombre", NavArgumentBuilder::navLambda114)
        )
    ) { entry ->
        navLambda117(controller, asistenciaViewModel, this, entry)
    }
    navGraphBuilder.composable("menu_digital") { entry ->
        navLambda120(controller, menuDigitalViewModel, this, entry)
    }
    navGraphBuilder.composable("imagenes_restaurante") { entry ->
        navLambda123(controller, configViewModel, this, entry)
    }
    navGraphBuilder.composable("gestion_cocina") { entry ->
        navLambda126(controller, cocinaViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_admin") { entry ->
        navLambda138(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("reportes_ventas") { entry ->
        navLambda143(controller, reportesViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_encuestas") { entry ->
        navLambda146(controller, reportesViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_platillos_movimiento") { entry ->
        navLambda149(controller, reportesViewModel, this, entry)
    }
    navGraphBuilder.composable("reportes_asistencias_registros") { entry ->
        navLambda152(controller, reportesViewModel, this, entry)
    }
    // meseroId and nombreMesero also appear in encuestas_calidad_mesero and panel_mesero. Each
    // route declares them with its own builder, so changing how one is typed or defaulted has to
    // be repeated in every route that uses them.
    navGraphBuilder.composable(
        "detalle_reporte/{meseroId}/{nombreMesero}",
        arguments = listOf(
            navArgument("meseroId", NavArgumentBuilder::navLambda153),
            navArgument("nombreMesero", NavArgumentBuilder::navLambda154)
        )
    ) { entry ->
        navLambda157(controller, reportesViewModel, this, entry)
    }
    // modoSupervisor travels as a path segment here and in crear_personal. The two routes use
    // separate builders, so callers navigating to either must pass a value both accept.
    navGraphBuilder.composable(
        "gestion_personal/{modoSupervisor}",
        arguments = listOf(
            navArgument("modoSupervisor", NavArgumentBuilder::navLambda158)
        )
    ) { entry ->
        navLambda166(suscripcionViewModel, controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable(
        "encuestas_calidad_mesero/{meseroId}/{nombreMesero}",
        arguments = listOf(
            navArgument("meseroId", NavArgumentBuilder::navLambda167),
            navArgument("nombreMesero", NavArgumentBuilder::navLambda168)
        )
    ) { entry ->
        navLambda171(controller, this, entry)
    }
    navGraphBuilder.composable(
        "crear_personal/{modoSupervisor}",
        arguments = listOf(
            navArgument("modoSupervisor", NavArgumentBuilder::navLambda172)
        )
    ) { entry ->
        navLambda177(controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("login_supervisor") { entry ->
        navLambda197(suscripcionViewModel, controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("escaner_qr_supervisor") { entry ->
        navLambda202(meseroViewModel, controller, this, entry)
    }
    navGraphBuilder.composable(
        "panel_supervisor/{supervisorId}/{supervisorNombre}",
        arguments = listOf(
            navArgument("supervisorId", NavArgumentBuilder::navLambda203),
            navArgument("supervisorNombre", NavArgumentBuilder::navLambda204)
        )
    ) { entry ->
        navLambda223(suscripcionViewModel, controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("supervisor_encuestas") { entry ->
        navLambda228(controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("login_administrativo") { entry ->
        navLambda248(suscripcionViewModel, controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("escaner_qr_administrativo") { entry ->
        navLambda253(meseroViewModel, controller, this, entry)
    }
    // The placeholder names adminvoId and adminvoNombre must be read from the entry under exactly
    // these spellings.
    navGraphBuilder.composable(
        "panel_administrativo/{adminvoId}/{adminvoNombre}",
        arguments = listOf(
            navArgument("adminvoId", NavArgumentBuilder::navLambda254),
            navArgument("adminvoNombre", NavArgumentBuilder::navLambda255)
        )
    ) { entry ->
        navLambda262(suscripcionViewModel, controller, this, entry)
    }
    navGraphBuilder.composable("gestion_platillos") { entry ->
        navLambda269(controller, platilloViewModel, this, entry)
    }
    navGraphBuilder.composable("crear_platillo") { entry ->
        navLambda274(controller, platilloViewModel, this, entry)
    }
    navGraphBuilder.composable(
        "editar_platillo/{platilloId}",
        arguments = listOf(
            navArgument("platilloId", NavArgumentBuilder::navLambda275)
        )
    ) { entry ->
        navLambda280(controller, platilloViewModel, this, entry)
    }
    navGraphBuilder.composable("login_mesero") { entry ->
        navLambda299(suscripcionViewModel, ordenViewModel, controller, meseroViewModel, this, entry)
    }
    navGraphBuilder.composable("escaner_qr") { entry ->
        navLambda304(meseroViewModel, controller, this, entry)
    }
    navGraphBuilder.composable(
        "panel_mesero/{meseroId}/{nombreMesero}",
        arguments = listOf(
            navArgument("meseroId", NavArgumentBuilder::navLambda305),
            navArgument("nombreMesero", NavArgumentBuilder::navLambda306)
        )
    ) { entry ->
        navLambda321(suscripcionViewModel, controller, ordenViewModel, this, entry)
    }
    navGraphBuilder.composable("abrir_orden") { entry ->
        navLambda331(ordenViewModel, controller, this, entry)
    }
    // The order routes differ in arity. detalle_orden takes ordenId, mesa and paraLlevar, while
    // seleccionar_platillos and cerrar_orden take only ordenId and mesa. A three-segment path
    // aimed at either of those two will not match.
    navGraphBuilder.composable(
        "detalle_orden/{ordenId}/{mesa}/{paraLlevar}",
        arguments = listOf(
            navArgument("ordenId", NavArgumentBuilder::navLambda332),
            navArgument("mesa", NavArgumentBuilder::navLambda333),
            navArgument("paraLlevar", NavArgumentBuilder::navLambda334)
        )
    ) { entry ->
        navLambda343(controller, ordenViewModel, this, entry)
    }
    navGraphBuilder.composable(
        "seleccionar_platillos/{ordenId}/{mesa}",
        arguments = listOf(
            navArgument("ordenId", NavArgumentBuilder::navLambda344),
            navArgument("mesa", NavArgumentBuilder::navLambda345)
        )
    ) { entry ->
        navLambda353(ordenViewModel, controller, this, entry)
    }
    navGraphBuilder.composable(
        "cerrar_orden/{ordenId}/{mesa}",
        arguments = listOf(
            navArgument("ordenId", NavArgumentBuilder::navLambda354),
            navArgument("mesa", NavArgumentBuilder::navLambda355)
        )
    ) { entry ->
        navLambda365(ordenViewModel, suscripcionViewModel, controller, this, entry)
    }
    // The survey gets the waiter id and name from its own four segments, in the order orden, mesa,
    // mesero id, mesero name. It is the only destination given encuestaViewModel.
    navGraphBuilder.composable(
        "encuesta_satisfaccion/{ordenId}/{mesa}/{meseroId}/{meseroNombre}",
        arguments = listOf(
            navArgument("ordenId", NavArgumentBuilder::navLambda366),
            navArgument("mesa", NavArgumentBuilder::navLambda367),
            navArgument("meseroId", NavArgumentBuilder::navLambda368),
            navArgument("meseroNombre", NavArgumentBuilder::navLambda369)
        )
    ) { entry ->
        navLambda374(controller, encuestaViewModel, this, entry)
    }
}
