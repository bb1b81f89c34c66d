/*
 * Drives the map platform view the way Dart does, then inspects the result on the AMap SDK objects
 * and on the view's private fields, read by reflection. Tests open view 1 and send method calls on
 * its channel. For recording state they write straight into LocationTrackingService's static state
 * flows and pump the looper so the view's collectors react. The cases cover markers and their
 * click callback, map types for heatmap and theme, the live recording drawn as frozen chunks plus
 * a tail, the live location dot, centring, detail tracks with smoothing, speed colours and server
 * snapping, and disposal.
 */
package com.calraro.map

import android.os.SystemClock
import android.view.ViewGroup
import com.amap.api.location.AMapLocation
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.Polyline
import com.calraro.AppTest
import com.calraro.StubServer
import com.calraro.service.LocationTrackingService
import com.calraro.utils.TrackSmoother
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The map view as Dart drives it: opened through MainActivity's platform-view factory, called on
 * `com.calraro/amap_1`, and read back from the AMap SDK's objects (which keep their state under
 * Robolectric while drawing nothing) and the view's own fields.
 */
class MapViewTest : AppTest() {
    /**
     * The channel of view 1; calls sent on any other name do not reach this view.
     */
    private val ch = "com.calraro/amap_1"

    private fun open() = host.openView(1)
    /**
     * Answers only the call's value, for methods whose result is checked directly.
     */
    private fun map(method: String, args: Any? = null) = host.call(method, args, ch).value

    /**
     * Reads a private field of the view by name through reflection. The caller picks the type, and
     * a wrong one fails at the cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(name: String): T = host.view(1).javaClass.getDeclaredField(name)
        .apply { isAccessible = true }.get(host.view(1)) as T

    private val aMap: AMap get() = field("aMap")

    /** Sets one of the service's state flows, as a running recording would. */
    @Suppress("UNCHECKED_CAST")
    private fun service(name: String, value: Any?) {
        // The field is read with a null receiver, so it is static and shared by the service and
        // every view. The pump lets collectors run before the test checks anything.
        val f = LocationTrackingService::class.java.getDeclaredField(name).apply { isAccessible = true }
        (f.get(null) as MutableStateFlow<Any?>).value = value
        host.pump(100)
    }

    private fun fix(lat: Double, lng: Double, accuracy: Float = 10f, time: Long = 0L) =
        AMapLocation("gps").apply { latitude = lat; longitude = lng; this.accuracy = accuracy; this.time = time }

    private fun assertAt(expected: LatLng, actual: LatLng?) {
        // A tolerance of 1e-7 degrees, about a centimetre, allows for floating-point rounding.
        assertEquals(expected.latitude, actual!!.latitude, 1e-7)
        assertEquals(expected.longitude, actual.longitude, 1e-7)
    }

    /** The marker-click listener FlutterMapView set, from the AMap 8.0.0 delegate's listener manager. */
    private fun markerClickListener(): AMap.OnMarkerClickListener {
        val delegate = AMap::class.java.getDeclaredField("mapDelegate").apply { isAccessible = true }.get(aMap)
        // Scans the delegate's fields for one whose type has a method taking an int and returning
        // a List. It calls that method with the hash code of the OnMarkerClickListener class as
        // the key.
        for (f in delegate.javaClass.declaredFields) {
            val byKey = f.type.declaredMethods.firstOrNull {
                it.returnType == java.util.List::class.java && it.parameterTypes.contentEquals(arrayOf(Int::class.javaPrimitiveType))
            } ?: continue
            f.isAccessible = true
            val listeners = byKey.invoke(f.get(delegate), AMap.OnMarkerClickListener::class.java.hashCode()) as List<*>
            // Exactly one listener must be registered there, or single() throws.
            return listeners.single() as AMap.OnMarkerClickListener
        }
        error("no listener manager in ${delegate.javaClass}")
    }

    @Test
    fun entriesGiveOneMarkerPerIdAndClicksReportTheId() {
        open()
        val clicks = mutableListOf<Pair<String, Any?>>()
        host.messenger.setDartHandler(ch) { call, _ -> clicks.add(call.method to call.arguments) }
        // Ids arrive from Dart as Doubles. The third entry has no id, so it gets no marker.
        assertEquals(true, map("setEntries", listOf(
            mapOf("id" to 7.0, "latitude" to 30.25, "longitude" to 120.13, "title" to "西湖"),
            mapOf("id" to 9.0, "latitude" to 31.23, "longitude" to 121.47),
            mapOf("latitude" to 39.9, "longitude" to 116.4, "title" to "no id"),
        )))
        val markers = field<List<Marker>>("markerList")
        // Each marker carries its id as its snippet, so 7.0 becomes "7".
        assertEquals(listOf("7", "9"), markers.map { it.snippet })
        assertAt(LatLng(30.25, 120.13), markers[0].position)
        // A missing title falls back to "足迹".
        assertEquals(listOf("西湖", "足迹"), markers.map { it.title })

        // The click is consumed (true) and reported to Dart with the id as a Long.
        assertTrue(markerClickListener().onMarkerClick(markers[1]))
        assertEquals(listOf("onMarkerClick" to 9L), clicks)

        // A new list replaces the markers instead of adding to them.
        map("setEntries", listOf(mapOf("id" to 3.0, "latitude" to 30.0, "longitude" to 120.0)))
        assertEquals(listOf("3"), field<List<Marker>>("markerList").map { it.snippet })
    }

    @Test
    fun heatmapModeShowsNightMapAndHeatCellsInsteadOfMarkers() {
        open()
        map("setEntries", listOf(mapOf("id" to 1.0, "latitude" to 30.0, "longitude" to 120.0)))
        // Heatmap mode switches to the night map and removes the markers; the overlay waits for
        // cells.
        map("setMapMode", "HEATMAP")
        assertEquals(AMap.MAP_TYPE_NIGHT, aMap.mapType)
        assertTrue(field<List<Marker>>("markerList").isEmpty())
        assertNull(field("heatmapOverlay"))
        // The second cell has no weight and is still accepted.
        map("setHeatCells", listOf(mapOf("lat" to 30.0, "lng" to 120.0, "weight" to 4.0), mapOf("lat" to 30.01, "lng" to 120.01)))
        assertNotNull(field("heatmapOverlay"))

        // Back in standard mode the overlay goes away and the markers are rebuilt from the last
        // entries.
        map("setMapMode", "STANDARD")
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.mapType)
        assertNull(field("heatmapOverlay"))
        assertEquals(listOf("1"), field<List<Marker>>("markerList").map { it.snippet })
    }

    @Test
    fun darkThemeGivesTheNightMap() {
        open()
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.mapType)
        map("setTheme", true)
        assertEquals(AMap.MAP_TYPE_NIGHT, aMap.mapType)
        map("setTheme", false)
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.mapType)
    }

    @Test
    fun activeRenderDrawsTheRecordingAsFrozenChunksAndATail() {
        open()
        // The repaint throttle takes its start (0) as long past, as on a device up for more than 1.5 s.
        host.pumpUntil(10_000) { SystemClock.elapsedRealtime() > 1_500 }
        // A zigzag 48 m wide, which neither smoothing nor simplification changes.
        val path = List(1200) { fix(30.0 + it * 1e-4, 120.0 + (it % 2) * 5e-4, time = it * 1000L) }
        service("_sharedIsTracking", true)
        service("_trackingPath", path)
        // Until setRenderActive, the view draws nothing of the recording.
        assertNull(field("livePolyline"))

        map("setRenderActive", true)
        val frozen = field<ArrayDeque<Polyline>>("frozenPolylines")
        val tail = field<Polyline>("livePolyline")
        // The 1200 points split into one frozen chunk of points 0..499 and a live tail from point
        // 499 to 1199. The tail restarts at the chunk's last point so the line has no gap, which
        // gives 1200 - 500 + 1 = 701 points.
        assertEquals(1, frozen.size)
        val chunk = frozen.single().points
        assertEquals(500, chunk.size)
        assertAt(LatLng(path[0].latitude, path[0].longitude), chunk.first())
        assertAt(LatLng(path[499].latitude, path[499].longitude), chunk.last())
        assertEquals(701, tail.points.size)
        assertAt(LatLng(path[499].latitude, path[499].longitude), tail.points.first())
        assertAt(LatLng(path[1199].latitude, path[1199].longitude), tail.points.last())
        // The tail is coloured per vertex, one colour value for each point.
        assertEquals(tail.points.size, tail.options.colorValues.size)
    }

    @Test
    fun liveDotFollowsTheDisplayLocationWhileTrackingInsteadOfTheBuiltInDot() {
        open()
        // With location enabled and nothing recording, the SDK's own location dot is on.
        map("setLocationEnabled", true)
        assertTrue(aMap.isMyLocationEnabled)

        service("_sharedIsTracking", true)
        // While recording, the view hides the built-in dot and draws its own marker and accuracy
        // halo at the display location. An accuracy of 2 m still gives a 5 m halo, so 5 m is the
        // smallest radius.
        service("_displayLocation", fix(30.1, 120.1, accuracy = 2f))
        assertFalse(aMap.isMyLocationEnabled)
        assertAt(LatLng(30.1, 120.1), field<Marker>("liveDotMarker").position)
        assertEquals(5.0, field<Circle>("liveDotHalo").radius, 1e-9)

        // Above that floor the halo radius is the fix's accuracy, and marker and halo move
        // together.
        service("_displayLocation", fix(30.2, 120.2, accuracy = 30f))
        assertAt(LatLng(30.2, 120.2), field<Marker>("liveDotMarker").position)
        assertAt(LatLng(30.2, 120.2), field<Circle>("liveDotHalo").center)
        assertEquals(30.0, field<Circle>("liveDotHalo").radius, 1e-9)

        // Ending the recording removes both and restores the built-in dot, since location is still
        // enabled.
        service("_sharedIsTracking", false)
        assertNull(field("liveDotMarker"))
        assertNull(field("liveDotHalo"))
        assertTrue(aMap.isMyLocationEnabled)
        map("setLocationEnabled", false)
        assertFalse(aMap.isMyLocationEnabled)
    }

    @Test
    fun centerLocationAnswersWhetherItHadAPlace() {
        open()
        assertEquals(true, map("centerLocation", mapOf("latitude" to 30.25, "longitude" to 120.13, "zoom" to 15.0)))
        // Without coordinates and with nothing recording, there is no place to centre on.
        assertEquals(false, map("centerLocation", null))
        // While tracking, the live dot's place stands in for missing coordinates.
        service("_sharedIsTracking", true)
        service("_displayLocation", fix(30.1, 120.1))
        assertEquals(true, map("centerLocation", null))
    }

    /** A right angle with a collinear point on its first leg; legs of 100 m (0.0009° north, 0.00104° east). */
    private val corner = listOf(
        mapOf("lat" to 30.0, "lng" to 120.0), mapOf("latitude" to 30.00045, "longitude" to 120.0),
        mapOf("lat" to 30.0009, "lng" to 120.0), mapOf("lat" to 30.0009, "lng" to 120.00104),
    )

    @Test
    fun detailTrackIsSmoothedInterpolatedAndSpeedColoured() {
        open()
        // The second point of corner uses latitude/longitude keys and the others use lat/lng; both
        // spellings are read.
        map("setTrackingPath", mapOf("points" to corner))
        val line = field<List<Polyline>>("historyPolylines").single()
        // RDP drops the collinear point, leaving 3 corners; 2 segments x8 + the end point.
        assertEquals(17, line.points.size)
        assertAt(LatLng(30.0, 120.0), line.points.first())
        // Index 8 is the middle corner, reached after the first segment's 8 points.
        assertAt(LatLng(30.0009, 120.0), line.points[8])
        assertAt(LatLng(30.0009, 120.00104), line.points.last())
        // ~25 m between neighbours over 1.25 s: ~72 km/h, the top colour; the ends span half of that.
        val colors = line.options.colorValues
        assertEquals(17, colors.size)
        assertTrue(colors.subList(1, 16).all { it == 0xFFF44336.toInt() })
        assertNotEquals(0xFFF44336.toInt(), colors.first())

        // A single point draws no polyline, only a marker.
        map("setTrackingPath", mapOf("points" to listOf(mapOf("lat" to 30.5, "lng" to 120.5))))
        assertTrue(field<List<Polyline>>("historyPolylines").isEmpty())
        assertAt(LatLng(30.5, 120.5), field<List<Marker>>("detailMarkers").single().position)
    }

    @Test
    fun detailTrackIsRedrawnSnappedToTheServersRoute() {
        // A login to the stub server comes first, because snapping asks that server for the route.
        StubServer("--user", "demo:demo123").use { server ->
            assertNull(host.call("syncLogin", mapOf("serverUrl" to server.url, "username" to "demo", "password" to "demo123")).code)
            host.call("setSnapToRoad", true)
            open()
            // A diagonal of 19 points: the route runs through the even ones (origin, waypoints,
            // destination) as a staircase; each odd one lies 9.6 m west of its north-going leg.
            val diagonal = List(19) { LatLng(30.0 + it * 1e-4, 120.0 + it * 1e-4) }
            map("setTrackingPath", mapOf("cacheKey" to "fp-1", "points" to diagonal.map { mapOf("lat" to it.latitude, "lng" to it.longitude) }))
            // First drawn unsnapped: the straight diagonal simplifies to its two ends.
            assertEquals(2, field<List<Polyline>>("historyPolylines").single().points.size)
            // Moves each odd point one step east onto its leg by giving it the next even point's
            // longitude.
            val snapped = diagonal.mapIndexed { i, p -> if (i % 2 == 0) p else LatLng(p.latitude, diagonal[i + 1].longitude) }
            // The redrawn line is expected to equal the snapped path run through
            // TrackSmoother.process.
            val expected = TrackSmoother.process(snapped)
            // The redraw follows the server's answer asynchronously. The test therefore waits up
            // to 20 s for the point count to match before comparing each point.
            assertTrue(host.pumpUntil(20_000) { field<List<Polyline>>("historyPolylines").singleOrNull()?.points?.size == expected.size })
            field<List<Polyline>>("historyPolylines").single().points.zip(expected).forEach { (a, e) -> assertAt(e, a) }
        }
    }

    @Test
    fun disposeRemovesTheView() {
        open()
        // Dispose empties the view and unregisters the channel handler, so a later call fails with
        // a missing-handler error.
        map("dispose")
        assertEquals(0, (host.view(1).view as ViewGroup).childCount)
        assertTrue(runCatching { map("setTheme", true) }.exceptionOrNull()!!.message!!.contains("no handler"))
    }
}
