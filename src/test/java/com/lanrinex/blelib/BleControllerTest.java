/*
 * Tests how BleController parses device frames, built here with ByteUtils.buildFrame, and reports
 * them to its listener. Frames arrive either through dispatchFrame or through the fastble
 * BleManager singleton, which each test that uses it resets first. The listener set in the
 * instance initializer records status and low-power calls as strings, so whole sequences of calls
 * can be compared at once.
 */
package com.lanrinex.blelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import app.protocol.ByteUtils;
import com.lanrinex.bean.RF;
import com.lanrinex.bean.RT;

import fastble.BleManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleControllerTest {
    private final BleController c = new BleController();
    private final List<String> events = new ArrayList<>();

    {
        c.setIBLEInterface(new IDeviceInterface() {
            public void onStatus(int status, int power) {
                events.add("status " + status + " " + power);
            }

            public void onVersion(int hardware, int software, int data, int type) {
            }

            public void onLowPowerNotify(int power) {
                events.add("low " + power);
            }

            public void onInitSensorFailed() {
            }
        });
    }

    private static byte[] frame(int cmd, ByteBuffer payload) {
        return ByteUtils.buildFrame(new byte[]{}, 1, payload.array(), (short) cmd);
    }

    /** count shorts 100, 200, ... from the start of a payload of size bytes */
    private static ByteBuffer shorts(int size, int count) {
        ByteBuffer b = ByteBuffer.allocate(size);
        for (int i = 1; i <= count; i++) {
            b.putShort((short) (100 * i));
        }
        return b;
    }

    @Test
    public void framesAreCheckedAndJoinedAcrossFragments() {
        byte[] f = frame(0x01, ByteBuffer.wrap(new byte[]{1, 80}));
        assertEquals(12, f.length);
        assertEquals(1, f[7]);
        assertEquals(1, f[8]);
        assertTrue(ByteUtils.isValid(f));
        // Changing a single payload byte must make isValid fail.
        byte[] bad = f.clone();
        bad[9] = 81;
        assertFalse(ByteUtils.isValid(bad));
        assertEquals(Arrays.asList(0), ByteUtils.indexesOf(f, c.frameHeader));

        // Resets the BleManager singleton so bytes or writes from other tests do not carry over.
        BleManager.instance = null;
        c.setBleDevice(null);
        // The first two pieces split one frame and must be joined into a single status event; the
        // whole frame then gives a second event, with nothing left pending.
        BleManager.getInstance().deliver(ByteUtils.copyRange(f, 0, 5));
        BleManager.getInstance().deliver(ByteUtils.copyRange(f, 5, 7));
        BleManager.getInstance().deliver(f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("status 1 80", "status 1 80"), events);
        assertNull(c.pendingBytes);
    }

    @Test
    public void rtHoldsEightOrTenSamples() {
        // Each sample is an index byte and a big-endian short 1000+i, three bytes in all, so the
        // first 24 bytes hold 8 samples and all 30 hold 10.
        ByteBuffer samples = ByteBuffer.allocate(30);
        for (int i = 0; i < 10; i++) {
            samples.put((byte) i).putShort((short) (1000 + i));
        }
        c.dispatchFrame(frame(0x3A, ByteBuffer.wrap(Arrays.copyOf(samples.array(), 24))));
        assertFalse(c.rtResult.extended);
        assertEquals(8, c.rtResult.samples.size());
        assertNull(c.rtResult.buildFeatures().kong);
        c.dispatchFrame(frame(0x3A, samples));
        assertEquals(10, c.rtResult.samples.size());
        // Both features are expected to come from single samples: kong from sample 9 (1009 as
        // 1.009) and hua from sample 6.
        RT.PulseFeatures features = c.rtResult.buildFeatures();
        assertArrayEquals(new Object[]{9, 1.009f}, features.kong);
        assertArrayEquals(new Object[]{6, 1.006f}, features.hua);
        // The parcel round trip must keep the samples the features are built from.
        Parcel parcel = Parcel.obtain();
        c.rtResult.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals(new Object[]{9, 1.009f}, RT.CREATOR.createFromParcel(parcel).buildFeatures().kong);
    }

    @Test
    public void collectedStatusAsksForTheResultWithoutADeviceListener() {
        BleManager.instance = null;
        // Removes the listener the initializer set, so any reply to the status frame has to come
        // from the controller itself.
        c.setIBLEInterface(null);
        c.dispatchFrame(frame(0x01, ByteBuffer.wrap(new byte[]{4, 80})));
        // A status frame with value 4 is expected to make the controller write a command whose
        // byte 7 is 4.
        assertEquals(4, BleManager.getInstance().written.get(0)[7]);
    }

    @Test
    public void rfShortAndWide() {
        // Short k holds 100*k, and the expected field values equal the position of the short each
        // field is read from; the trailing byte is the heart rate.
        c.dispatchFrame(frame(0x38, shorts(21, 10).put((byte) 72)));
        RF.CGC guan = c.rfResult.cgcs.get(1);
        assertEquals(72, c.rfResult.heartRate);
        assertEquals(4f, guan.xianRuan, 0);
        assertEquals(5f, guan.huaXi, 0);
        assertEquals(6f, guan.fuChen, 0);
        assertEquals(10f, guan.shuChi, 0);
        // The 27-byte form carries 13 shorts and is expected to shift some fields, such as huaXi
        // from 5 to 6.
        c.dispatchFrame(frame(0x38, shorts(27, 13).put((byte) 180)));
        guan = c.rfResult.cgcs.get(1);
        assertEquals(180, c.rfResult.heartRate);
        assertEquals(6f, guan.huaXi, 0);
        assertEquals(8f, guan.kongShi, 0);
        assertEquals(13f, c.rfResult.cgcs.get(2).shuChi, 0);
        // A frame with no heart rate byte leaves the previous heart rate in place.
        c.dispatchFrame(frame(0x38, shorts(18, 9)));
        assertEquals(180, c.rfResult.heartRate);
    }

    @Test
    public void rcShortAndWide() {
        c.dispatchFrame(frame(0x36, shorts(30, 15)));
        // In the 30-byte form cunSolid stays 0; the 38-byte form fills it and moves the later
        // fields.
        assertEquals(100, c.rcResult.cunAmpMax);
        assertEquals(500, c.rcResult.cunVitalPres);
        assertEquals(0, c.rcResult.cunSolid);
        assertEquals(600, c.rcResult.guanAmpMax);
        assertEquals(1500, c.rcResult.chiVitalPres);
        c.dispatchFrame(frame(0x36, shorts(38, 18)));
        assertEquals(600, c.rcResult.cunSolid);
        assertEquals(700, c.rcResult.guanAmpMax);
        assertEquals(1300, c.rcResult.chiAmpMax);
        assertEquals(1800, c.rcResult.chiSolid);
    }

    @Test
    public void lowPowerIsNotifiedOncePerBand() {
        // The expected events show 30, 20 and 10 each reported on first reaching them, 15 and 25
        // after a rise staying silent, and a second 30 reported again.
        for (int percent : new int[]{30, 29, 20, 19, 10, 9, 15, 25, 30, 25}) {
            c.notifyLowPower(percent);
        }
        assertEquals(Arrays.asList("low 30", "low 20", "low 10", "low 30"), events);
    }

    private static RT rt(int... amplitudes) {
        // Builds a standard RT directly, with each sample's duration equal to its index.
        RT rt = new RT(false);
        rt.samples = new ArrayList<>();
        for (int i = 0; i < amplitudes.length; i++) {
            RT.Mai mai = new RT.Mai();
            mai.amplitude = amplitudes[i];
            mai.duration = i;
            rt.samples.add(mai);
        }
        return rt;
    }

    @Test
    public void rtNamesItsQualities() {
        // Alternating amplitudes name four qualities, all zeros name one, a single changed
        // duration names another, and ten samples name none.
        assertEquals("滑, 弦, 沉, 迟 ", rt(0, 1, 1, 0, 0, 1, 1, 0).toString());
        assertEquals("细, 软, 浮, 数 ", rt(1, 0, 0, 1, 1, 0, 0, 1).toString());
        assertEquals("平细 ", rt(0, 0, 0, 0, 0, 0, 0, 0).toString());
        RT even = rt(0, 0, 0, 0, 0, 0, 0, 0);
        even.samples.get(6).duration = 7;
        assertEquals("平滑 ", even.toString());
        assertEquals("", rt(0, 0, 0, 0, 0, 0, 0, 0, 1, 1).toString());
    }
}
