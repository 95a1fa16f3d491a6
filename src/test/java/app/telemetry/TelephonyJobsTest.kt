/*
 * Checks the telephony parts of a CoreTelemetryTask run against Robolectric's TelephonyManager and
 * SubscriptionManager shadows. ScriptedTelephonyManager supplies answers the shadow cannot be
 * given, and it can throw SecurityException on reads. Helpers build a ServiceState, a
 * SignalStrength and a list of cells of every kind, which tests install on a subscription's
 * manager before calling runDelivered. That helper idles the main looper so that phone state
 * listener callbacks are delivered before the run. Other tests build a TelephonyInfo through the
 * task's factory and call one build method on it.
 */
package app.telemetry

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import android.os.ParcelUuid
import android.telephony.*
import android.telephony.gsm.GsmCellLocation
import app.telemetry.TaskFixture.application
import app.telemetry.TaskFixture.grant
import config.NrStateConfig
import coreresult.*
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers.setField

@RunWith(RobolectricTestRunner::class)
class TelephonyJobsTest {

    /** Answers what Robolectric's TelephonyManager can't be set to, and can refuse reads as a platform without permission would. */
    private class ScriptedTelephonyManager(subscriptionId: Int, private val refuse: Boolean = false) :
        TelephonyManager(application, subscriptionId) {

        /**
         * Every override that should be refusable goes through here, so refuse = true turns each
         * of those reads into a SecurityException.
         */
        private fun <R> read(value: () -> R): R = if (refuse) throw SecurityException() else value()

        /**
         * The four overrides below answer without read, so refuse does not affect them.
         */
        override fun getEquivalentHomePlmns() = listOf("310260", "310410")

        override fun isPremiumCapabilityAvailableForPurchase(capability: Int) = true

        override fun getSupportedModemCount() = 3

        override fun getSimSpecificCarrierIdName(): CharSequence = "Specific X"

        @Deprecated("") override fun getCallState() = read { super.getCallState() }

        override fun getDataState() = read { super.getDataState() }

        override fun getNetworkType() = read { super.getNetworkType() }

        override fun getAllCellInfo(): List<CellInfo> = read { super.getAllCellInfo() }
    }

    private val subscriptions: ShadowSubscriptionManager
        get() = shadowOf(application.getSystemService(SubscriptionManager::class.java))

    private fun telephony(task: CoreTelemetryTask): ShadowTelephonyManager =
        shadowOf(TaskFixture.telephonyManager(task))

    /** Delivers what the phone state listeners were sent, then runs. */
    private fun runDelivered(task: CoreTelemetryTask) =
        shadowOf(Looper.getMainLooper()).idle().let { TaskFixture.runOnce(task) }

    /**
     * A given manager replaces the one the fixture registered for subscription 1, so the task
     * reads the scripted manager.
     */
    private fun newTask(manager: TelephonyManager? = null) = TaskFixture.newTask().also { task ->
        if (manager != null) telephony(task).setTelephonyManagerForSubscriptionId(1, manager)
    }

    /**
     * A TelephonyInfo for subscription 1 with no phone state snapshot, built by the task's own
     * factory, for the static build methods and getCellsInfo.
     */
    private fun telephonyInfo(task: CoreTelemetryTask) =
        task.telephonyFactory.create(TaskFixture.telephonyManager(task), null, 1)

    /** Checks "key=value" pairs, separated by spaces, against the JSON object. */
    private fun assertJson(json: JSONObject, expected: String) = expected.split(' ').forEach {
        // Because of the split on '=', an expected value may hold neither a space nor an equals
        // sign; the key doubles as the failure message.
        val (key, value) = it.split('=')
        assertEquals(key, value, json.get(key).toString())
    }

    /**
     * The short operator name defaults to the text nrBearerStatus=1, which fiveGFields expects
     * back as nrBearer 1; the 5G parser tests pass other names through it.
     */
    private fun serviceState(operatorAlphaShort: String = "nrBearerStatus=1") = ServiceState().apply {
        state = 0
        setOperatorName("Long Op", operatorAlphaShort, "310260")
        setIsManualSelection(true)
        setCellBandwidths(intArrayOf(20000, 10000))
        setNrFrequencyRange(2)
        // One registration entry with nr state 3 and the given domain, transport, state,
        // technology and services, which networkOperatorFromTheServiceState reads back from the
        // registration JSON.
        addNetworkRegistrationInfo(
            NetworkRegistrationInfo.Builder().setDomain(2).setTransportType(1).setRegistrationState(5)
                .setAccessNetworkTechnology(20).setAvailableServices(listOf(2)).build()
                .apply { setRoamingType(0); setNrState(3) }
        )
    }

    /**
     * These five CDMA values reappear in both the SignalStrengthInfo and the CdmaCellInfo expected
     * below.
     */
    private fun cdmaStrength() = CellSignalStrengthCdma(-90, -100, -70, -110, 8)

    private fun signalStrength() = SignalStrength(
        cdmaStrength(), CellSignalStrengthGsm(-75, 3, 4), CellSignalStrengthWcdma(), CellSignalStrengthTdscdma(),
        CellSignalStrengthLte(), CellSignalStrengthNr()
    )

    /**
     * Every LTE cell shares pci 60, tac 700, earfcn 1850, bandwidth 10000, band 4, MCC 310 and MNC
     * 410, and only ci and registration differ.
     */
    private fun lteCell(ci: Int, registered: Boolean) = CellInfoLteBuilder.newBuilder().setRegistered(registered)
        .setCellConnectionStatus(1)
        .setCellIdentity(
            CellIdentityLteBuilder.newBuilder().setCi(ci).setPci(60).setTac(700).setEarfcn(1850).setBandwidth(10000)
                .setBands(intArrayOf(4)).setMcc("310").setMnc("410").setAdditionalPlmns(listOf("310999")).build()
        )
        .setCellSignalStrength(
            CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95).setRsrq(-10).setRssnr(20).setCqi(9)
                .setCqiTableIndex(2).setTimingAdvance(5).build()
        ).build()

    /** An unregistered LTE cell first, then one registered cell of each kind. */
    private fun cellsOfEveryKind(): List<CellInfo> = listOf(
        lteCell(1111, false),
        lteCell(5000, true),
        CellInfoGsmBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setLac(100).setCid(200).setArfcn(30).setBsic(7).setMcc("310")
                    .setMnc("260").build()
            )
            .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setTimingAdvance(4).build())
            .build(),
        CellInfoCdma(0, true, 2L, CellIdentityCdma(5, 6, 7, 100000, 50000, null, null), cdmaStrength()),
        CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(
                CellIdentityWcdmaBuilder.newBuilder().setLac(300).setCid(400).setPsc(50).setUarfcn(10700).setMcc("311")
                    .setMnc("480").build()
            )
            .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-85).setRscp(-95).build())
            .build(),
        CellInfoNrBuilder.newBuilder().setRegistered(true)
            .setCellIdentity(
                CellIdentityNrBuilder.newBuilder().setNci(9000000).setPci(300).setTac(800).setNrarfcn(632000)
                    .setBands(intArrayOf(78)).setMcc("310").setMnc("260").build()
            )
            .setCellSignalStrength(
                CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).setSsRsrq(-12).setSsSinr(20).setCsiRsrp(-105)
                    .setCsiRsrq(-11).setCsiSinr(15).build()
            ).build(),
        CellInfoTdscdma(
            0, true, 3L, CellIdentityTdscdma("460", "00", 10, 20, 30, 10054, null, null, emptyList(), null),
            CellSignalStrengthTdscdma(-80, 0, -90)
        )
    )

    /**
     * Sets the NR state pattern on the task's config, runs, and returns the ServiceState object
     * from the 5G field JSON.
     */
    private fun fiveGServiceState(task: CoreTelemetryTask, nrStatePattern: String): JSONObject {
        task.config = TaskFixture.config(nrStateConfig = NrStateConfig(nrStatePattern))
        return JSONObject(runDelivered(task).fiveGFieldJson).getJSONObject("ServiceState")
    }

    @Test
    fun networkOperatorFromTheServiceState() {
        grant("ACCESS_FINE_LOCATION")
        val task = newTask()
        val serviceState = serviceState()
        telephony(task).setServiceState(serviceState)
        telephony(task).setIsNetworkRoaming(true)
        // The bandwidths are expected as the list string "[20000, 10000]"; serviceStateTime and
        // the registration JSON are taken from the result itself, and the JSON is checked
        // separately below.
        val operator = runDelivered(task).networkOperatorInfo
        assertEquals(
            NetworkOperatorInfo(
                true, "Long Op", "310260", true, 0, true, serviceState.toString(), "[20000, 10000]",
                operator.serviceStateTime!!, operator.networkRegistrationInfo
            ),
            operator
        )
        assertJson(
            JSONArray(operator.networkRegistrationInfo).getJSONObject(0),
            "domain=2 transport_type=1 registration_state=5 access_network_technology=20 available_services=[2] roaming=true"
        )
    }

    @Test
    fun oneTelephonyStateInfoPerSubscription() {
        grant("READ_PHONE_STATE")
        val task = TaskFixture.newTask(subscriptionIds = intArrayOf(1, 2))
        val sim = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierId(1187)
            .setCarrierName("Car A").setDisplayName("SIM A").setCountryIso("us").setMcc("310").setMnc("260")
            .buildSubscriptionInfo()
        val esim = SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierId(1839)
            .setCarrierName("Car B").setDisplayName("eSIM B").setCountryIso("gb").setMcc("234").setMnc("15")
            .setDataRoaming(1).setIsEmbedded(true).setIsOpportunistic(true).buildSubscriptionInfo()
        val groupUuid = "00000000-0000-0000-0000-00000000000b"
        // Group UUID, card id and type are set by reflection on the SubscriptionInfo fields, and
        // only the eSIM entry is expected to carry them.
        setField(esim, "mGroupUuid", ParcelUuid.fromString(groupUuid))
        setField(esim, "mCardId", 5)
        setField(esim, "mType", 1)
        subscriptions.setActiveSubscriptionInfos(sim, esim)
        // Distinct ids make each default recognisable, and both expected entries carry 2, 3, 4 and
        // 5 in the same places.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1)
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2)
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(3)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(4)
        ShadowSubscriptionManager.setActiveDataSubscriptionId(5)
        runDelivered(task)
        // Both entries end with the whole active list's toString, the same for each subscription.
        val list = listOf(sim, esim).toString()
        assertEquals(
            listOf(
                TelephonyStateInfo(2, 2, 1187, "Car A", "SIM A", "us", "310", "260", 0, 0, false, 1, false, null, 0, 0, 2, 3, 4, 5, list),
                TelephonyStateInfo(2, 2, 1839, "Car B", "eSIM B", "gb", "234", "15", 1, 1, true, 1, true, groupUuid, 5, 1, 2, 3, 4, 5, list)
            ),
            task.coreResult.subTasks.map { it.telephonyStateInfo }
        )
    }

    @Test
    fun callAndData() {
        grant("READ_PHONE_STATE", "READ_BASIC_PHONE_STATE", "ACCESS_NETWORK_STATE")
        shadowOf(application.packageManager).setSystemFeature("android.hardware.telephony.data", true)
        // Not refusing, so every read succeeds and the overrides supply the equivalent home PLMNs,
        // premium capability and supported modem count.
        val manager = ScriptedTelephonyManager(1)
        val task = newTask(manager)
        shadowOf(manager).apply {
            setCallState(2)
            setDataState(2)
            setDataActivity(3)
            setIsNetworkRoaming(true)
            setNetworkOperator("310260")
            setSimOperator("310410")
            setNetworkOperatorName("Net Op")
            setSimOperatorName("Sim Op")
            setNetworkType(20)
            setVoiceNetworkType(13)
            setActiveModemCount(2)
            setIsDataConnectionAllowed(true)
            setSimState(5)
            // Data disabled for reasons 1 and 3 is expected as "[1, 3]", and the overridden
            // equivalent home PLMNs as "[310260,310410]".
            setDataEnabledForReason(1, false)
            setDataEnabledForReason(3, false)
            setSimCountryIso("us")
            setNetworkCountryIso("ca")
        }
        shadowOf(application.getSystemService(ConnectivityManager::class.java)).setRestrictBackgroundStatus(3)
        assertEquals(
            CallAndDataInfo(
                2, 3, 2, true, "310260", "310410", "Net Op", "Sim Op", 20, 13, 2, 3, true, true, "[1, 3]", true,
                "[310260,310410]", true, 3, 5, "us", "ca", null, "[34]", false, 1
            ),
            runDelivered(task).callAndDataInfo
        )
    }

    @Test
    fun cellListJson() {
        grant("ACCESS_FINE_LOCATION")
        val task = newTask()
        telephony(task).setAllCellInfo(cellsOfEveryKind())
        // getCellsInfo returns a JSON array string, and each element is turned into a JSONObject
        // for the checks.
        val cells = JSONArray(task.getCellsInfo(telephonyInfo(task))).let { array ->
            (0 until array.length()).map(array::getJSONObject)
        }
        // All seven cells are listed in input order, the unregistered LTE cell included.
        assertEquals("lte lte gsm cdma wcdma nr tdscdma", cells.joinToString(" ") { it.getString("type") })
        assertJson(cells[0], "registered=false ci=1111")
        assertJson(
            cells[1],
            "registered=true connection_status=1 mcc=310 ci=5000 erfcn=1850 bandwidth=10000 rsrp=-95 cqi_table_index=2 " +
                "rssi=-70 bands=[4] endc_available=false additional_plmns=[\"310999\"]"
        )
        assertJson(cells[2], "mnc=260 lac=100 cid=200 arfcn=30 bsic=7 timing_advance=4")
        // The CDMA cell's timestamp 2 and ids 5, 6 and 7 come from its constructors, latitude is
        // the identity's fifth argument 50000, and evdo_snr is cdmaStrength's last value 8.
        assertJson(cells[3], "timestamp=2 network_id=5 system_id=6 basestation_id=7 latitude=50000 evdo_snr=8")
        assertJson(cells[4], "mcc=311 lac=300 cid=400 psc=50 uarfcn=10700")
        assertJson(cells[5], "nci=9000000 nr_arfcn=632000 tac=800 ss_rsrp=-100 csi_sinr=15 bands=[78]")
        assertJson(cells[6], "mnc=00 cid=20 cpid=30 uarfcn=10054 rscp=-90")
    }

    @Test
    fun servingCellsAreTheFirstRegisteredOfEachKind() {
        grant("ACCESS_FINE_LOCATION")
        val task = newTask()
        telephony(task).setAllCellInfo(cellsOfEveryKind())
        val info = telephonyInfo(task)
        // The unregistered LTE cell 1111 comes first in the list, yet the serving LTE cell is the
        // registered 5000.
        assertEquals(LteCellInfo(5000, 60, 700, 410, 310, 1850, 45, -95, 3, -10, 20, 5, 1), CoreTelemetryTask.buildLteCellInfo(info))
        assertEquals(GsmCellInfo(200, 100, 310, 260, 30, 7, 19, -75, 4), CoreTelemetryTask.buildGsmCellInfo(info))
        assertEquals(
            CdmaCellInfo(7, 6, 5, 50000, 100000, 4, -90, -100, 2, -70, -110, 3, 8), CoreTelemetryTask.buildCdmaCellInfo(info)
        )
        assertEquals(WcdmaCellInfo(400, 300, 311, 480, 50, 10700, 25, -95, 3), CoreTelemetryTask.buildWcdmaCellInfo(info))
    }

    @Test
    fun simCarrier() {
        val manager = ScriptedTelephonyManager(1)
        val task = newTask(manager)
        shadowOf(manager).apply {
            setSimCarrierId(1187)
            setSimCarrierIdName("Carrier X")
            setSimSpecificCarrierId(10001)
            setSimState(5)
            setSimCountryIso("us")
            setNetworkCountryIso("ca")
        }
        // "Specific X" comes from the scripted getSimSpecificCarrierIdName, and the other fields
        // come from the shadow values set above.
        assertEquals(
            SimCarrierInfo(1187, "Carrier X", 10001, "Specific X", 5, "us", "ca"),
            CoreTelemetryTask.buildSimCarrierInfo(telephonyInfo(task))
        )
    }

    /** What subscription 2's listener received is reported for subscription 2 only. */
    @Test
    fun phoneStateFromTheListeners() {
        grant("ACCESS_FINE_LOCATION")
        // There are two subscriptions, but only subscription 2's manager is given a signal
        // strength, display info and cell location.
        val task = TaskFixture.newTask(subscriptionIds = intArrayOf(1, 2))
        val start = System.currentTimeMillis()
        val signalStrength = signalStrength()
        val cellLocation = GsmCellLocation().apply { setLacAndCid(1234, 5678) }
        shadowOf(TaskFixture.telephonyManager(task, 2)).apply {
            setSignalStrength(signalStrength)
            setTelephonyDisplayInfo(TelephonyDisplayInfo(13, 3, false))
            setCellLocation(cellLocation)
        }
        runDelivered(task)
        val (first, second) = task.coreResult.subTasks
        // Subscription 1 received nothing, so each of its three times is expected null.
        assertNull(first.signalStrengthInfo.time ?: first.displayInfo.time ?: first.cellLocationInfo.time)
        val time = second.signalStrengthInfo.time
        // The five CDMA values come from cdmaStrength(), and the raw field is the SignalStrength's
        // own toString.
        assertEquals(SignalStrengthInfo(3, 19, -90, -100, -70, -110, 8, signalStrength.toString(), time), second.signalStrengthInfo)
        assertEquals(DisplayInfo(13, 3, second.displayInfo.time), second.displayInfo)
        assertSame(cellLocation, second.cellLocationInfo.cellLocation)
        // Each of the three times must fall between the test's start and now, that is, be stamped
        // during this test.
        assertTrue(
            listOf(time, second.displayInfo.time, second.cellLocationInfo.time)
                .all { it!! in start..System.currentTimeMillis() }
        )
    }

    @Test
    fun fiveGFields() {
        val task = newTask()
        telephony(task).setServiceState(serviceState())
        // Only the registration's nr state 3 and the service state's frequency range 2 are set
        // directly; nrBearer 1 comes from the text in the short operator name.
        assertEquals(
            """{"ServiceState":{"nrState":3,"experimentalNrState":3,"nrBearer":1,"nrFrequencyRange":2}}""",
            runDelivered(task).fiveGFieldJson
        )
    }

    /** Operator name and code need a location permission; roaming and state do not; no cells either. */
    @Test
    fun locationPermissionGatesOperatorNamesAndCells() {
        // TaskFixture grants only READ_PHONE_STATE, so this run has no location permission.
        val task = newTask()
        telephony(task).apply {
            setServiceState(serviceState())
            setIsNetworkRoaming(true)
            setAllCellInfo(cellsOfEveryKind())
        }
        val result = runDelivered(task)
        assertEquals(
            listOf(null, null, true, 0),
            result.networkOperatorInfo.run { listOf(operatorAlphaLong, operatorNumeric, isRoaming, state) }
        )
        assertEquals("[]", result.cellInfoJson)
    }

    /** The configured parser's state wins; a missing or unknown (-1) name falls back to the extractor. */
    @Test
    fun fiveGParserFirstThenExtractor() {
        val task = newTask()
        telephony(task).setServiceState(serviceState("RESTRICTED"))
        val pattern = "mOperatorAlphaShort=(\\w+)"
        // The pattern captures RESTRICTED from the service state text, and the test expects
        // nrState 1 from it while experimentalNrState keeps the registration's 3.
        assertEquals("1 3", fiveGServiceState(task, pattern).run { "${get("nrState")} ${get("experimentalNrState")}" })
        telephony(task).setServiceState(serviceState("ELSEWHERE"))
        // An unrecognised name, ELSEWHERE, and a pattern that matches nothing both leave nrState
        // at the registration's 3.
        assertEquals(3, fiveGServiceState(task, pattern).get("nrState"))
        assertEquals(3, fiveGServiceState(task, "noSuchField=(\\w+)").get("nrState"))
    }

    /** Only public servers of the active transport (cellular here) with internet capability are reported. */
    @Test
    fun dnsServersLeaveOutSiteAndLinkLocal() {
        grant("ACCESS_NETWORK_STATE")
        val connectivity = shadowOf(application.getSystemService(ConnectivityManager::class.java))
        val servers = mapOf(0 to "8.8.8.8 192.168.1.1 fe80::1 10.0.0.1 fec0::1 2001:4860:4860:0:0:0:0:8888", 1 to "1.1.1.1")
        for ((transport, addresses) in servers) {
            val network = ShadowNetwork.newInstance(transport)
            connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(transport)
                shadowOf(it).addCapability(12)
            })
            connectivity.setLinkProperties(
                network, LinkProperties().apply { setDnsServers(addresses.split(' ').map(InetAddress::getByName)) }
            )
        }
        // The IPv6 server is expected in compressed form, 2001:4860:4860::8888, unlike the full
        // form given above.
        assertEquals("[8.8.8.8,2001:4860:4860::8888]", runDelivered(newTask()).callAndDataInfo.dnsServers)
    }

    /**
     * A manager that refuses reads gives an idle call, data state -1, no network type and no cells; a subscription
     * without a manager or phone state reads as idle, unknown data and SIM state, not roaming, no SIM id, no 5G.
     */
    @Test
    fun refusingAndMissingManagerFallbacks() {
        grant("READ_PHONE_STATE", "ACCESS_FINE_LOCATION")
        val manager = ScriptedTelephonyManager(1, refuse = true)
        val task = newTask(manager)
        shadowOf(manager).apply {
            setCallState(2)
            setDataState(2)
            setNetworkType(13)
            setAllCellInfo(cellsOfEveryKind())
        }
        // The list is replaced after the task is built, but the provider reads it on each call, so
        // the run sees subscriptions 1 and 9, and no manager was registered for 9.
        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(9).buildSubscriptionInfo()
        )
        runDelivered(task)
        val (refused, missing) = task.coreResult.subTasks
        // The refusing manager had call state 2, data state 2 and network type 13 set, yet its
        // reads give 0, -1 and null.
        assertEquals(listOf(0, -1, null), refused.callAndDataInfo.run { listOf(callState, dataState, networkType) })
        assertEquals(
            listOf(0, 0, -1, false, 0, null, null, "[]", null),
            missing.callAndDataInfo.run {
                listOf(callState, dataActivity, dataState, isNetworkRoaming, simState, simId, networkType, disabledDataReasons, isDataEnabled)
            }
        )
        assertEquals(SimCarrierInfo(null, null, null, null, 0, null, null), missing.simCarrierInfo)
        // Both cell lists are empty despite the cells set on the refusing manager, and the missing
        // subscription's 5G JSON is an empty string.
        assertEquals(listOf("[]", "[]", ""), listOf(refused.cellInfoJson, missing.cellInfoJson, missing.fiveGFieldJson))
    }
}
