package app.telemetry

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import android.os.ParcelUuid
import android.telephony.*
import android.telephony.gsm.GsmCellLocation
import app.telemetry.CoreTelemetryTask.Companion as T
import app.telemetry.TaskFixture.grant
import config.*
import coreresult.*
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowSubscriptionManager.*
import org.robolectric.util.ReflectionHelpers.setField

private typealias C = CoreTelemetryTask

@RunWith(RobolectricTestRunner::class)
class TelephonyJobsTest {
    private class Tm(sub: Int, private val deny: Boolean = false) : TelephonyManager(TaskFixture.application, sub) {
        private fun <R> d(f: () -> R): R = if (deny) throw SecurityException() else f()
        override fun getEquivalentHomePlmns() = listOf("310260", "310410")
        override fun isPremiumCapabilityAvailableForPurchase(c: Int) = true
        override fun getSupportedModemCount() = 3
        override fun getSimSpecificCarrierIdName(): CharSequence = "Specific X"
        @Deprecated("") override fun getCallState() = d { super.getCallState() }
        override fun getDataState() = d { super.getDataState() }
        override fun getNetworkType() = d { super.getNetworkType() }
        override fun getAllCellInfo(): List<CellInfo> = d { super.getAllCellInfo() }
    }
    private val app get() = TaskFixture.application
    private val subs get() = shadowOf(app.getSystemService(SubscriptionManager::class.java))
    private fun run(t: C) = shadowOf(Looper.getMainLooper()).idle().let { TaskFixture.runOnce(t) }
    private fun m(t: C) = TaskFixture.telephonyManager(t)
    private fun sh(t: C) = shadowOf(m(t))
    private fun task(tm: TelephonyManager? = null) = TaskFixture.newTask().also {
        if (tm != null) sh(it).setTelephonyManagerForSubscriptionId(1, tm) }
    private fun info(t: C) = t.telephonyFactory.create(m(t), null, 1)
    private fun chk(o: JSONObject, spec: String) =
        spec.split(' ').forEach { val (k, v) = it.split('='); assertEquals(k, v, o.get(k).toString()) }
    private fun ss(short: String = "nrBearerStatus=1") = ServiceState().apply {
        state = 0; setOperatorName("Long Op", short, "310260"); setIsManualSelection(true)
        setCellBandwidths(intArrayOf(20000, 10000)); setNrFrequencyRange(2)
        addNetworkRegistrationInfo(NetworkRegistrationInfo.Builder().setDomain(2).setTransportType(1).setRegistrationState(5)
            .setAccessNetworkTechnology(20).setAvailableServices(listOf(2)).build().apply { setRoamingType(0); setNrState(3) })
    }
    private fun cdma() = CellSignalStrengthCdma(-90, -100, -70, -110, 8)
    private fun sig() = SignalStrength(cdma(), CellSignalStrengthGsm(-75, 3, 4),
        CellSignalStrengthWcdma(), CellSignalStrengthTdscdma(), CellSignalStrengthLte(), CellSignalStrengthNr())
    private fun lte(ci: Int, reg: Boolean) = CellInfoLteBuilder.newBuilder().setRegistered(reg).setCellConnectionStatus(1)
        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).setPci(60).setTac(700).setEarfcn(1850)
            .setBandwidth(10000).setBands(intArrayOf(4)).setMcc("310").setMnc("410").setAdditionalPlmns(listOf("310999")).build())
        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95).setRsrq(-10)
            .setRssnr(20).setCqi(9).setCqiTableIndex(2).setTimingAdvance(5).build()).build()
    private fun cells(): List<CellInfo> = listOf(lte(1111, false), lte(5000, true),
        CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder()
            .setLac(100).setCid(200).setArfcn(30).setBsic(7).setMcc("310").setMnc("260").build())
            .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setTimingAdvance(4).build()).build(),
        CellInfoCdma(0, true, 2L, CellIdentityCdma(5, 6, 7, 100000, 50000, null, null), cdma()),
        CellInfoWcdmaBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
            .setLac(300).setCid(400).setPsc(50).setUarfcn(10700).setMcc("311").setMnc("480").build())
            .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-85).setRscp(-95).build()).build(),
        CellInfoNrBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(9000000)
            .setPci(300).setTac(800).setNrarfcn(632000).setBands(intArrayOf(78)).setMcc("310").setMnc("260").build())
            .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).setSsRsrq(-12).setSsSinr(20)
                .setCsiRsrp(-105).setCsiRsrq(-11).setCsiSinr(15).build()).build(),
        CellInfoTdscdma(0, true, 3L, CellIdentityTdscdma("460", "00", 10, 20, 30, 10054, null, null, emptyList(), null),
            CellSignalStrengthTdscdma(-80, 0, -90)))
    private fun fiveG(t: C, p: String) = run(t.also { it.config = JobConfig(7L, 3, "c", "t",
        MeasurementConfig(LocationConfig(), BackgroundConfig(true, true, NrStateConfig(p), 0L))) })
        .fiveGFieldJson.let { JSONObject(it).getJSONObject("ServiceState") }

    @Test fun job3_networkOperatorFromServiceState() {
        grant("ACCESS_FINE_LOCATION")
        val t = task()
        val s = ss()
        sh(t).setServiceState(s); sh(t).setIsNetworkRoaming(true)
        val o = run(t).networkOperatorInfo
        assertEquals(NetworkOperatorInfo(true, "Long Op", "310260", true, 0, true, s.toString(), "[20000, 10000]",
            o.serviceStateTime!!, o.networkRegistrationInfo), o)
        chk(JSONArray(o.networkRegistrationInfo).getJSONObject(0),
            "domain=2 transport_type=1 registration_state=5 access_network_technology=20 available_services=[2] roaming=true")
    }

    @Test fun job4_oneTelephonyStateInfoPerSubscription() {
        grant("READ_PHONE_STATE")
        val t = TaskFixture.newTask(subscriptionIds = intArrayOf(1, 2))
        val a = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierId(1187).setCarrierName("Car A")
            .setDisplayName("SIM A").setCountryIso("us").setMcc("310").setMnc("260").buildSubscriptionInfo()
        val b = SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierId(1839).setCarrierName("Car B")
            .setDisplayName("eSIM B").setCountryIso("gb").setMcc("234").setMnc("15").setDataRoaming(1).setIsEmbedded(true)
            .setIsOpportunistic(true).buildSubscriptionInfo()
        val u = "00000000-0000-0000-0000-00000000000b"
        setField(b, "mGroupUuid", ParcelUuid.fromString(u)); setField(b, "mCardId", 5); setField(b, "mType", 1)
        subs.setActiveSubscriptionInfos(a, b)
        setDefaultSubscriptionId(1); setDefaultDataSubscriptionId(2)
        setDefaultVoiceSubscriptionId(3); setDefaultSmsSubscriptionId(4); setActiveDataSubscriptionId(5)
        run(t)
        val l = listOf(a, b).toString()
        assertEquals(listOf(TelephonyStateInfo(2, 2, 1187, "Car A", "SIM A", "us", "310", "260", 0, 0, false, 1, false,
            null, 0, 0, 2, 3, 4, 5, l), TelephonyStateInfo(2, 2, 1839, "Car B", "eSIM B", "gb", "234", "15", 1, 1, true, 1,
            true, u, 5, 1, 2, 3, 4, 5, l)), t.coreResult.subTasks.map { it.telephonyStateInfo })
    }

    @Test fun job5_callAndDataInfo() {
        grant("READ_PHONE_STATE", "READ_BASIC_PHONE_STATE", "ACCESS_NETWORK_STATE")
        shadowOf(app.packageManager).setSystemFeature("android.hardware.telephony.data", true)
        val tm = Tm(1)
        val t = task(tm)
        shadowOf(tm).apply {
            setCallState(2); setDataState(2); setDataActivity(3); setIsNetworkRoaming(true); setNetworkOperator("310260")
            setSimOperator("310410"); setNetworkOperatorName("Net Op"); setSimOperatorName("Sim Op"); setNetworkType(20)
            setVoiceNetworkType(13); setActiveModemCount(2); setIsDataConnectionAllowed(true); setSimState(5)
            setDataEnabledForReason(1, false); setDataEnabledForReason(3, false); setSimCountryIso("us"); setNetworkCountryIso("ca")
        }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setRestrictBackgroundStatus(3)
        assertEquals(CallAndDataInfo(2, 3, 2, true, "310260", "310410", "Net Op", "Sim Op", 20, 13, 2, 3, true, true,
            "[1, 3]", true, "[310260,310410]", true, 3, 5, "us", "ca", null, "[34]", false, 1), run(t).callAndDataInfo)
    }

    @Test fun job6_cellListJson() {
        grant("ACCESS_FINE_LOCATION")
        val t = task()
        sh(t).setAllCellInfo(cells())
        val o = JSONArray(t.getCellsInfo(info(t))).let { a -> (0 until a.length()).map(a::getJSONObject) }
        assertEquals("lte lte gsm cdma wcdma nr tdscdma", o.joinToString(" ") { it.getString("type") })
        chk(o[0], "registered=false ci=1111")
        chk(o[1], "registered=true connection_status=1 mcc=310 mnc=410 ci=5000 pci=60 tac=700 erfcn=1850 " +
            "bandwidth=10000 rsrp=-95 rsrq=-10 rssnr=20 cqi=9 cqi_table_index=2 timing_advance=5 rssi=-70 bands=[4] endc_available=false additional_plmns=[\"310999\"]")
        chk(o[2], "mcc=310 mnc=260 lac=100 cid=200 arfcn=30 bsic=7 dbm=-75 timing_advance=4")
        chk(o[3], "registered=true timestamp=2 network_id=5 system_id=6 basestation_id=7 longitude=100000 latitude=50000 cdma_dbm=-90 " +
            "cdma_ecio=-100 evdo_dbm=-70 evdo_ecio=-110 evdo_snr=8")
        chk(o[4], "mcc=311 mnc=480 lac=300 cid=400 psc=50 uarfcn=10700 dbm=-95")
        chk(o[5], "nci=9000000 nr_arfcn=632000 pci=300 tac=800 mcc=310 ss_rsrp=-100 ss_rsrq=-12 ss_sinr=20 " +
            "csi_rsrp=-105 csi_rsrq=-11 csi_sinr=15 bands=[78]")
        chk(o[6], "mcc=460 mnc=00 lac=10 cid=20 cpid=30 uarfcn=10054 rscp=-90")
    }

    @Test fun job7_servingCellsAreFirstRegisteredOfEachKind() {
        grant("ACCESS_FINE_LOCATION")
        val t = task()
        sh(t).setAllCellInfo(cells())
        val i = info(t)
        assertEquals(LteCellInfo(5000, 60, 700, 410, 310, 1850, 45, -95, 3, -10, 20, 5, 1), T.buildLteCellInfo(i))
        assertEquals(GsmCellInfo(200, 100, 310, 260, 30, 7, 19, -75, 4), T.buildGsmCellInfo(i))
        assertEquals(CdmaCellInfo(7, 6, 5, 50000, 100000, 4, -90, -100, 2, -70, -110, 3, 8), T.buildCdmaCellInfo(i))
        assertEquals(WcdmaCellInfo(400, 300, 311, 480, 50, 10700, 25, -95, 3), T.buildWcdmaCellInfo(i))
    }

    @Test fun job8_simCarrier() {
        val tm = Tm(1)
        val t = task(tm)
        shadowOf(tm).apply { setSimCarrierId(1187); setSimCarrierIdName("Carrier X"); setSimSpecificCarrierId(10001)
            setSimState(5); setSimCountryIso("us"); setNetworkCountryIso("ca") }
        assertEquals(SimCarrierInfo(1187, "Carrier X", 10001, "Specific X", 5, "us", "ca"), T.buildSimCarrierInfo(info(t)))
    }

    /** What subscription 2's listener received is reported for subscription 2 only. */
    @Test fun job9_phoneStateFromListener() {
        grant("ACCESS_FINE_LOCATION")
        val t = TaskFixture.newTask(subscriptionIds = intArrayOf(1, 2))
        val t0 = System.currentTimeMillis()
        val s = sig()
        val loc = GsmCellLocation().apply { setLacAndCid(1234, 5678) }
        shadowOf(TaskFixture.telephonyManager(t, 2)).apply {
            setSignalStrength(s); setTelephonyDisplayInfo(TelephonyDisplayInfo(13, 3, false)); setCellLocation(loc) }
        val (r1, r) = run(t).let { t.coreResult.subTasks }
        assertNull(r1.signalStrengthInfo.time ?: r1.displayInfo.time ?: r1.cellLocationInfo.time)
        assertEquals(SignalStrengthInfo(3, 19, -90, -100, -70, -110, 8, s.toString(), r.signalStrengthInfo.time), r.signalStrengthInfo)
        assertEquals(DisplayInfo(13, 3, r.displayInfo.time), r.displayInfo)
        assertSame(loc, r.cellLocationInfo.cellLocation)
        assertTrue(listOf(r.signalStrengthInfo.time, r.displayInfo.time, r.cellLocationInfo.time).all { it!! in t0..System.currentTimeMillis() })
    }

    @Test fun job10_fiveGFields() {
        val t = task()
        sh(t).setServiceState(ss())
        assertEquals("""{"ServiceState":{"nrState":3,"experimentalNrState":3,"nrBearer":1,"nrFrequencyRange":2}}""", run(t).fiveGFieldJson)
    }

    /** Operator name and code need a location permission; roaming and state do not; no cells either. */
    @Test fun locationPermissionGatesOperatorNamesAndCells() {
        val t = task()
        sh(t).apply { setServiceState(ss()); setIsNetworkRoaming(true); setAllCellInfo(cells()) }
        val r = run(t)
        assertEquals(listOf(null, null, true, 0), r.networkOperatorInfo.run { listOf(operatorAlphaLong, operatorNumeric, isRoaming, state) })
        assertEquals("[]", r.cellInfoJson)
    }

    /** The configured parser's state wins; a missing or unknown (-1) name falls back to the extractor. */
    @Test fun fiveGParserFirstThenExtractor() {
        val t = task()
        sh(t).setServiceState(ss("RESTRICTED"))
        val p = "mOperatorAlphaShort=(\\w+)"
        assertEquals("1 3", fiveG(t, p).run { "${get("nrState")} ${get("experimentalNrState")}" })
        sh(t).setServiceState(ss("ELSEWHERE"))
        assertEquals(3, fiveG(t, p).get("nrState"))
        assertEquals(3, fiveG(t, "noSuchField=(\\w+)").get("nrState"))
    }

    @Test fun fiveGIsEmptyWithoutPhoneStateOrServiceState() {
        val t = task()
        assertEquals("", run(t).fiveGFieldJson)
        sh(t).setSignalStrength(sig())
        assertEquals("", run(t).fiveGFieldJson)
    }

    /** Only public servers of the active transport (cellular here) with internet capability are reported. */
    @Test fun dnsServersDropSiteAndLinkLocal() {
        grant("ACCESS_NETWORK_STATE")
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        listOf(0 to "8.8.8.8 192.168.1.1 fe80::1 10.0.0.1 fec0::1 2001:4860:4860:0:0:0:0:8888", 1 to "1.1.1.1").forEach { (n, d) ->
            val net = ShadowNetwork.newInstance(n)
            cm.setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(n); shadowOf(it).addCapability(12) })
            cm.setLinkProperties(net, LinkProperties().apply { setDnsServers(d.split(' ').map(InetAddress::getByName)) })
        }
        assertEquals("[8.8.8.8,2001:4860:4860::8888]", run(task()).callAndDataInfo.dnsServers)
    }

    /** A manager that throws SecurityException reads as idle call, data state -1, no network type, no cells. */
    @Test fun securityExceptionFallbacks() {
        grant("READ_PHONE_STATE", "ACCESS_FINE_LOCATION")
        val tm = Tm(1, deny = true)
        val t = task(tm)
        shadowOf(tm).apply { setCallState(2); setDataState(2); setNetworkType(13); setAllCellInfo(cells()) }
        val r = run(t)
        assertEquals(listOf(0, -1, null), r.callAndDataInfo.run { listOf(callState, dataState, networkType) })
        assertEquals("[]", r.cellInfoJson)
    }

    /** A subscription without a manager reads as idle, unknown data and SIM state, not roaming, no SIM id. */
    @Test fun nullManagerFallbacks() {
        grant("READ_PHONE_STATE", "ACCESS_FINE_LOCATION")
        val t = task()
        subs.setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(9).buildSubscriptionInfo())
        val r = run(t)
        assertEquals(listOf(0, 0, -1, false, 0, null, null, "[]", null), r.callAndDataInfo.run {
            listOf(callState, dataActivity, dataState, isNetworkRoaming, simState, simId, networkType, disabledDataReasons, isDataEnabled) })
        assertEquals(SimCarrierInfo(null, null, null, null, 0, null, null), r.simCarrierInfo)
        assertEquals("[]", r.cellInfoJson)
    }
}
