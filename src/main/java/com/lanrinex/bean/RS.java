/*
 * Collects one measurement's results into a flat report whose toString produces a JSON object.
 * Create reads the device id, the firmware, hardware and algorithm versions and the hand flag from
 * the BleController singleton. It copies per-point scores from RF, per-point figures from RC,
 * descriptions and score from Pulsebean, and feature pairs and a summary text from RT, then stamps
 * the local time and zone. Both Create overloads fill the same fields in the same way. RS is
 * Serializable, so every field, including the Object arrays holding Integer and Float values, must
 * stay serializable.
 */
package com.lanrinex.bean;

import app.bean.Measurement;

import com.lanrinex.blelib.BleController;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 测量结果报告，toString 输出 JSON 格式
 */
public class RS implements Serializable {

    /**
     * Starts as an empty string rather than null, so toString writes "" for it; Create never sets
     * it.
     */
    public String access_session = "";
    public String measure_id;   //测量ID
    public String app_name = "云诊";  //app的名称
    public String appId;
    public String uid;
    public String system_name; // 操作系统名称
    public String system_version; // 操作系统版本号
    public String device_model; // 设备型号
    public String firmware_version; // 脉枕固件版本号
    public String hardware_version; // 脉枕硬件版本号
    public String alg_version; // 脉枕算法版本号
    public String consumer;
    public String provider;
    public int hand;      // 左手右手标识
    public int heart_rate;  // 心跳速率

    public float cun_xian_ruan;//寸脉弦软，
    public float cun_hua_xi;   //寸脉滑细，
    public float cun_fu_chen;  //寸脉浮沉，
    public float cun_kong_shi; //寸脉空实，
    public float guan_xian_ruan;//关脉弦软，
    public float guan_hua_xi;  //关脉滑细，
    public float guan_fu_chen; //关脉浮沉，
    public float guan_kong_shi;//关脉空实，
    public float chi_xian_ruan;//尺脉弦软，
    public float chi_hua_xi;   //尺脉滑细，
    public float chi_fu_chen;  //尺脉浮沉，
    public float chi_kong_shi; //尺脉空实，
    public float shu_chi; //数尺脉，
    public float cun_amp_max;   //寸点脉最大值，
    public int cun_emerge_force;//寸点脉的脉力，
    public float cun_width;     //寸点脉的宽度，
    public int cun_a_w_ratio;   //寸点脉的面积比，
    public int cun_vital_pres;  //寸点脉的血压，
    public int cun_solid;
    public float guan_amp_max;  //关点脉的最大值，
    public int guan_emerge_force;//关点脉的脉力，
    public float guan_width;    //关点脉的宽度，
    public int guan_a_w_ratio;  //关点脉的面积比，
    public int guan_vital_pres; //关点脉的血压，
    public int guan_solid;
    public float chi_amp_max;   //尺点脉的最大值，
    public int chi_emerge_force;//尺点脉的脉力，
    public float chi_width;     //尺点脉的宽度，
    public int chi_a_w_ratio;   //尺点脉的面积比，
    public int chi_vital_pres;  //尺点脉的血压 ，
    public int chi_solid;
    public String cun_desc;   //寸点脉本身的描述信息，
    public String guan_desc;  //关点脉本身的描述信息，
    public String chi_desc;   //尺点脉本身的描述信息，
    public String shuchi_desc; //数尺脉的描述信息，
    /**
     * Each feature array is a two-element pair built by RT.buildFeatures: the sample amplitude as
     * an Integer and its duration divided by 1000 as a Float, for example {12, 1.5}.
     */
    public Object[] shu;  //“数”脉象的参数信息
    public Object[] chi;  //“迟”脉象的参数信息
    public Object[] hua;  //“滑”脉象的参数信息
    public Object[] xi;    //“细”脉象的参数信息
    public Object[] xian; //“弦”脉象的参数信息
    public Object[] ruan; //“软”脉象的参数信息
    public Object[] fu;   //“浮”脉象的参数信息
    public Object[] chen; //“沉”脉象的参数信息
    /**
     * shi and kong stay null when the RT was not extended, and toString then writes them as a bare
     * null.
     */
    public Object[] shi;  //“实”脉象的参数信息
    public Object[] kong; //“空”脉象的参数信息
    public float score;
    /**
     * Defaults to 1, and both Create overloads set it to 1 again.
     */
    public int cal_qiblood = 1;
    /**
     * Both Create overloads set this to 0.
     */
    public int channel_id;
    public String timezone;
    public String time;
    /**
     * Create sets neither this nor reportData, so unless a caller fills them, toString writes the
     * text null between quotes.
     */
    public String heatmap_data_raw_url;
    /**
     * Create fills this from RT.toString: a comma-separated list of pulse quality names, possibly
     * empty.
     */
    public String mai_sum;
    public String reportData;

    public RS() {
    }

    /**
     * Preconditions: rf.cgcs needs at least three entries, and rt.samples needs at least eight, or
     * ten when rt.extended is set. hr.desc must not be null. Otherwise the copies below throw
     * IndexOutOfBoundsException or NullPointerException and no report is returned. measure_id, the
     * version strings and hand are read from BleController at the moment Create runs.
     */
    public static RS Create(String appId,
                            String uid,
                            String system_name,
                            String system_version,
                            String device_model,
                            String consumer,
                            String provider,
                            Pulsebean hr,
                            RF rf,
                            RC rc,
                            RT rt,
                            Measurement measurement) {
        RS rs = new RS();
        rs.measure_id = BleController.getInstance().getUuid();
        rs.appId = appId;
        rs.uid = uid;
        rs.system_name = system_name;
        rs.system_version = system_version;
        rs.device_model = device_model;
        // String.valueOf converts the getter results, so the versions reach the JSON as quoted
        // text whatever their type.
        rs.firmware_version = String.valueOf(BleController.getInstance().getGjversion());
        rs.hardware_version = String.valueOf(BleController.getInstance().getYjversion());
        rs.alg_version = String.valueOf(BleController.getInstance().getSjversion());
        rs.channel_id = 0;
        rs.consumer = consumer;
        rs.provider = provider;
        rs.hand = BleController.getInstance().getHand();  // 获取左手右手标识
        rs.heart_rate = rf.heartRate;
        // buildFeatures creates fresh arrays on each call, and the report keeps those same array
        // objects.
        RT.PulseFeatures pulseFeatures = rt.buildFeatures();
        rs.shu = pulseFeatures.shu;
        rs.chi = pulseFeatures.chi;
        rs.hua = pulseFeatures.hua;
        rs.xi = pulseFeatures.xi;
        rs.xian = pulseFeatures.xian;
        rs.ruan = pulseFeatures.ruan;
        rs.fu = pulseFeatures.fu;
        rs.chen = pulseFeatures.chen;
        rs.shi = pulseFeatures.shi;
        rs.kong = pulseFeatures.kong;
        // Index 0 is cun, 1 is guan and 2 is chi.
        rs.cun_xian_ruan = rf.cgcs.get(0).xianRuan;
        rs.cun_hua_xi = rf.cgcs.get(0).huaXi;
        rs.cun_fu_chen = rf.cgcs.get(0).fuChen;
        rs.cun_kong_shi = rf.cgcs.get(0).kongShi;
        rs.guan_xian_ruan = rf.cgcs.get(1).xianRuan;
        rs.guan_hua_xi = rf.cgcs.get(1).huaXi;
        rs.guan_fu_chen = rf.cgcs.get(1).fuChen;
        rs.guan_kong_shi = rf.cgcs.get(1).kongShi;
        rs.chi_xian_ruan = rf.cgcs.get(2).xianRuan;
        rs.chi_hua_xi = rf.cgcs.get(2).huaXi;
        rs.chi_fu_chen = rf.cgcs.get(2).fuChen;
        rs.chi_kong_shi = rf.cgcs.get(2).kongShi;
        // Only the cun entry's shuChi is used; shuChi on the guan and chi entries is ignored.
        rs.shu_chi = rf.cgcs.get(0).shuChi;
        // Amplitude maximum and width are divided by 100.0F, so 250 becomes 2.5; the other RC
        // values are copied unchanged.
        rs.cun_amp_max = rc.cunAmpMax / 100.0F;
        rs.cun_emerge_force = rc.cunEmergeForce;
        rs.cun_width = rc.cunWidth / 100.0F;
        rs.cun_a_w_ratio = rc.cunAwRatio;
        rs.cun_vital_pres = rc.cunVitalPres;
        rs.cun_solid = rc.cunSolid;
        rs.guan_amp_max = rc.guanAmpMax / 100.0F;
        rs.guan_emerge_force = rc.guanEmergeForce;
        rs.guan_width = rc.guanWidth / 100.0F;
        rs.guan_a_w_ratio = rc.guanAwRatio;
        rs.guan_vital_pres = rc.guanVitalPres;
        rs.guan_solid = rc.guanSolid;
        rs.chi_amp_max = rc.chiAmpMax / 100.0F;
        rs.chi_emerge_force = rc.chiEmergeForce;
        rs.chi_width = rc.chiWidth / 100.0F;
        rs.chi_a_w_ratio = rc.chiAwRatio;
        rs.chi_vital_pres = rc.chiVitalPres;
        rs.chi_solid = rc.chiSolid;
        // Throws NullPointerException if hr.desc is null, which is the case after unparcelling a
        // Pulsebean that was written without a desc.
        rs.cun_desc = hr.desc.cunDesc;
        rs.guan_desc = hr.desc.guanDesc;
        rs.chi_desc = hr.desc.chiDesc;
        rs.shuchi_desc = hr.desc.shuchiDesc;
        rs.cal_qiblood = 1;
        rs.score = hr.score;
        rs.mai_sum = rt.toString();

        Date ossDate = new Date();
        // Uses the device's default time zone and locale. The time pattern has no zone field; the
        // zone's name, such as GMT+08:00, goes to timezone as UTC+08:00.
        SimpleDateFormat ossFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Where the "z" pattern produces a short zone name instead of a GMT offset, replace finds
        // no GMT and stores the name unchanged.
        rs.timezone = new SimpleDateFormat("z", Locale.getDefault()).format(ossDate).replace("GMT", "UTC");
        rs.time = ossFormat.format(new Date());
        return rs;
    }

    /**
     * Builds the JSON by plain concatenation. String fields go between quotes, numbers are written
     * bare, and the feature arrays go through Arrays.toString, which gives forms such as [12, 1.5]
     * and a bare null for a null array. A null string field becomes the text null between quotes.
     * Floats use Java's float text, so a whole value 3 prints as 3.0. Key order follows this
     * expression, and the three *_solid keys come near the end rather than beside their points.
     */
    @Override
    public String toString() {
        return "{" + "\"access_session\":" + "\"" + access_session + "\", \"measure_id\":" + "\"" + measure_id + "\", \"app_name\":" + "\"" + app_name + "\", \"appId\":" + "\"" + appId + "\", \"uid\":" + "\"" + uid + "\", " +
                "\"system_name\":" + "\"" + system_name + "\", \"system_version\":" + "\"" + system_version + "\", \"device_model\":" + "\"" + device_model + "\", \"firmware_version\":" + "\"" + firmware_version + "\", " +
                "\"hardware_version\":" + "\"" + hardware_version + "\", \"alg_version\":" + "\"" + alg_version + "\", " +
                "\"consumer\":" + "\"" + consumer + "\", \"provider\":" + "\"" + provider + "\", \"hand\":" + hand + ", \"heart_rate\":" + heart_rate + ", " +
                "\"cun_xian_ruan\":" + cun_xian_ruan + ", \"cun_hua_xi\":" + cun_hua_xi + ", \"cun_fu_chen\":" + cun_fu_chen + ", \"cun_kong_shi\":" + cun_kong_shi + ", " +
                "\"guan_xian_ruan\":" + guan_xian_ruan + ", \"guan_hua_xi\":" + guan_hua_xi + ", \"guan_fu_chen\":" + guan_fu_chen + ", \"guan_kong_shi\":" + guan_kong_shi + ", " +
                "\"chi_xian_ruan\":" + chi_xian_ruan + ", \"chi_hua_xi\":" + chi_hua_xi + ", \"chi_fu_chen\":" + chi_fu_chen + ", \"chi_kong_shi\":" + chi_kong_shi + ", \"shu_chi\":" + shu_chi + ", " +
                "\"cun_amp_max\":" + cun_amp_max + ", \"cun_emerge_force\":" + cun_emerge_force + ", \"cun_width\":" + cun_width + ", \"cun_a_w_ratio\":" + cun_a_w_ratio + ", \"cun_vital_pres\":" + cun_vital_pres + ", " +
                "\"guan_amp_max\":" + guan_amp_max + ", \"guan_emerge_force\":" + guan_emerge_force + ", \"guan_width\":" + guan_width + ", \"guan_a_w_ratio\":" + guan_a_w_ratio + ", \"guan_vital_pres\":" + guan_vital_pres + ", " +
                "\"chi_amp_max\":" + chi_amp_max + ", \"chi_emerge_force\":" + chi_emerge_force + ", \"chi_width\":" + chi_width + ", \"chi_a_w_ratio\":" + chi_a_w_ratio + ", \"chi_vital_pres\":" + chi_vital_pres + ", " +
                "\"cun_desc\":" + "\"" + cun_desc + "\", \"guan_desc\":" + "\"" + guan_desc + "\", \"chi_desc\":" + "\"" + chi_desc + "\", \"shuchi_desc\":" + "\"" + shuchi_desc + "\", \"shu\":" + Arrays.toString(shu) + ", " +
                "\"chi\":" + Arrays.toString(chi) + ", \"hua\":" + Arrays.toString(hua) + ", \"xi\":" + Arrays.toString(xi) + ", \"xian\":" + Arrays.toString(xian) + ", " +
                "\"ruan\":" + Arrays.toString(ruan) + ", \"fu\":" + Arrays.toString(fu) + ", \"chen\":" + Arrays.toString(chen) + ", \"shi\":" + Arrays.toString(shi) + ", \"kong\":" + Arrays.toString(kong) + ", " +
                "\"score\":" + score + ", \"cal_qiblood\":" + cal_qiblood + ", \"channel_id\":" + channel_id + ", \"cun_solid\":" + cun_solid + ", \"guan_solid\":" + guan_solid + ", \"chi_solid\":" + chi_solid + ", " +
                "\"timezone\":" + "\"" + timezone + "\", \"time\":" + "\"" + time + "\", \"heatmap_data_raw_url\":" + "\"" + heatmap_data_raw_url + "\", \"mai_sum\":" + "\"" + mai_sum + "\", \"reportData\":" + "\"" + reportData + "\"}";
    }

    /**
     * Fills every field exactly as the overload that also takes a Measurement does; any change to
     * one must be copied to the other, or the two produce different reports.
     */
    public static RS Create(String appId,
                            String uid,
                            String system_name,
                            String system_version,
                            String device_model,
                            String consumer,
                            String provider,
                            Pulsebean hr,
                            RF rf,
                            RC rc,
                            RT rt) {
        RS rs = new RS();
        rs.measure_id = BleController.getInstance().getUuid();
        rs.appId = appId;
        rs.uid = uid;
        rs.system_name = system_name;
        rs.system_version = system_version;
        rs.device_model = device_model;
        rs.firmware_version = String.valueOf(BleController.getInstance().getGjversion());
        rs.hardware_version = String.valueOf(BleController.getInstance().getYjversion());
        rs.alg_version = String.valueOf(BleController.getInstance().getSjversion());
        rs.channel_id = 0;
        rs.consumer = consumer;
        rs.provider = provider;
        rs.hand = BleController.getInstance().getHand();  // 获取左手右手标识
        rs.heart_rate = rf.heartRate;
        RT.PulseFeatures pulseFeatures = rt.buildFeatures();
        rs.shu = pulseFeatures.shu;
        rs.chi = pulseFeatures.chi;
        rs.hua = pulseFeatures.hua;
        rs.xi = pulseFeatures.xi;
        rs.xian = pulseFeatures.xian;
        rs.ruan = pulseFeatures.ruan;
        rs.fu = pulseFeatures.fu;
        rs.chen = pulseFeatures.chen;
        rs.shi = pulseFeatures.shi;
        rs.kong = pulseFeatures.kong;
        // Indexes 0, 1 and 2 of rf.cgcs feed the cun, guan and chi fields, and shu_chi again comes
        // from index 0 only.
        rs.cun_xian_ruan = rf.cgcs.get(0).xianRuan;
        rs.cun_hua_xi = rf.cgcs.get(0).huaXi;
        rs.cun_fu_chen = rf.cgcs.get(0).fuChen;
        rs.cun_kong_shi = rf.cgcs.get(0).kongShi;
        rs.guan_xian_ruan = rf.cgcs.get(1).xianRuan;
        rs.guan_hua_xi = rf.cgcs.get(1).huaXi;
        rs.guan_fu_chen = rf.cgcs.get(1).fuChen;
        rs.guan_kong_shi = rf.cgcs.get(1).kongShi;
        rs.chi_xian_ruan = rf.cgcs.get(2).xianRuan;
        rs.chi_hua_xi = rf.cgcs.get(2).huaXi;
        rs.chi_fu_chen = rf.cgcs.get(2).fuChen;
        rs.chi_kong_shi = rf.cgcs.get(2).kongShi;
        rs.shu_chi = rf.cgcs.get(0).shuChi;
        // Amplitude maximum and width are divided by 100.0F, for example a width of 250 becomes
        // 2.5.
        rs.cun_amp_max = rc.cunAmpMax / 100.0F;
        rs.cun_emerge_force = rc.cunEmergeForce;
        rs.cun_width = rc.cunWidth / 100.0F;
        rs.cun_a_w_ratio = rc.cunAwRatio;
        rs.cun_vital_pres = rc.cunVitalPres;
        rs.cun_solid = rc.cunSolid;
        rs.guan_amp_max = rc.guanAmpMax / 100.0F;
        rs.guan_emerge_force = rc.guanEmergeForce;
        rs.guan_width = rc.guanWidth / 100.0F;
        rs.guan_a_w_ratio = rc.guanAwRatio;
        rs.guan_vital_pres = rc.guanVitalPres;
        rs.guan_solid = rc.guanSolid;
        rs.chi_amp_max = rc.chiAmpMax / 100.0F;
        rs.chi_emerge_force = rc.chiEmergeForce;
        rs.chi_width = rc.chiWidth / 100.0F;
        rs.chi_a_w_ratio = rc.chiAwRatio;
        rs.chi_vital_pres = rc.chiVitalPres;
        rs.chi_solid = rc.chiSolid;
        rs.cun_desc = hr.desc.cunDesc;
        rs.guan_desc = hr.desc.guanDesc;
        rs.chi_desc = hr.desc.chiDesc;
        rs.shuchi_desc = hr.desc.shuchiDesc;
        rs.cal_qiblood = 1;
        rs.score = hr.score;
        rs.mai_sum = rt.toString();

        // As in the other overload, time uses the device's default zone and locale with no zone
        // field, and the "z" zone text has GMT replaced by UTC.
        Date ossDate = new Date();
        SimpleDateFormat ossFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        rs.timezone = new SimpleDateFormat("z", Locale.getDefault()).format(ossDate).replace("GMT", "UTC");
        rs.time = ossFormat.format(new Date());
        return rs;
    }
}
