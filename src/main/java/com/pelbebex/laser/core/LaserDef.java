/*
 * Defines the Java-side constants and plain data objects for laser jobs. The nested interfaces act
 * as groups of int constants, while LaserObjectBase and its subclasses hold marking parameters
 * with defaults plus a path, image or SVG payload. The parameter fields use the same names and
 * types as those in JnaLaserDef.LaserObject. The payload classes hold lists, a Bitmap or a String
 * where the JNA structures hold pointers and counts.
 */
package com.pelbebex.laser.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public interface LaserDef {
    /**
     * Fields in these nested interfaces are implicitly public static final ints, so they can be
     * passed directly to the int parameters of JnaLasercore.
     */
    interface COMMTYPE {
        int BLUETOOTH = 0;
        int NET = 1;
        int SERIAL = 2;
        int NET_AP = 0x03;
    }

    interface LogLevel {
        int DEBUG_LEVEL = 0;
        int INFO_LEVEL = 1;
        int WARNING_LEVEL = 2;
        int FATAL_LEVEL = 3;
    }

    // StatusType
    interface StatusType {
        int DEV_CONN_STATUS = 0;
        int DEV_MARK_STATUS = 1;
        int SEND_PROGRESS_STATUS = 2;
        int MARK_PROGRESS_STATUS = 3;
    }

    // DevConnStatus
    interface DevConnStatus {
        int NOT_CONN = 0;
        int CONNECTED = 1;
    }

    // DevMarkStatus
    interface DevMarkStatus {
        int NORMAL = 0;
        int MARKING = 1;
        int PREVIEWING = 2;
        int PAUSEING = 3;
    }

    // MarkMode
    interface MarkMode {
        int MARK_ONE = 0x0000;    // 单次标刻
        int MARK_REPEAT = 0x0001;   // 重复标刻
        int MARK_MOTOR = 0x0002;     // 电机式
        int MARK_HAND = 0x0003;     // 手持式
        int MARK_MOTOR_MOVE = 0x0004;     // 电机移动式
        int MARK_MOTOR_DEEP = 0x0005;     // 电机深标刻
        int MARK_ROTATE_MOVE = 0x0006;     // 电机旋转移动式
        int MARK_HANDHELD = 0x0007;     // 手持专票式
        int MARK_MOTOR_PLANE = 0x0008;     // 电机平面新风格式
    }


    // TransmitMode
    interface TransmitMode {
        int TRANS_UNITE_MARK = 0;  // 本地合并 发送打标（一个包同时发送打标数据，并发送打标命令）
        int FIRST_TRANS_LAST_MARK = 1; // 单独发送打标数据（分发送打标数据、发送打标命令，连个步骤）
        int ONLY_TRANS_NO_MARK = 2;    // 仅发送，不立即打标
        int ONLY_CALC_MARKTIME = 3;    // 仅计算打标时间
    }

    // previewMode
    interface PreviewMode {
        int PREVIEW_SINGLE_RECT = 0;
        int PREVIEW_RECT = 1;
        int PREVIEW_PATH = 2;
    }

    // LaserDevFaultCode
    interface DevFaultCode {
        /**
         * The values are single bits, so they combine with OR: FAULT_SLOPE | FAULT_TEMP_HIGH is 1
         * | 4 = 5. DISPLAY_TEMP is the top bit, which as a Java int is negative
         * (Integer.MIN_VALUE), so test it with a mask, not a greater-than comparison.
         */
        int DISPLAY_TEMP = 0x80000000;
        int FAULT_SLOPE = 1;
        int FAULT_COVER_OPEN = 2;
        int FAULT_TEMP_HIGH = 4;
        int FAULT_LENS_X = 8;
        int FAULT_LENS_Y = 16;
    }

    // SwitchCode
    interface SwitchCode {
        int DISPLAY_TEMP = 1;  // 激光芯片温度
    }

    interface OBJECT_TYPE {
        int OBJECT_PATH = 0;
        int OBJECT_IMAGE = 1;
        int OBJECT_SVG = 2;
    }

    interface FillMode {
        int OUTLINE_ONLY = 1;
        int FILL_ONLY = 2;
        int OUTLINE_AND_FILL = 3;
        /**
         * OUTLINE_FIRST sits on a bit above the values 1 to 3, so it can be ORed onto them, for
         * example OUTLINE_AND_FILL | OUTLINE_FIRST = 0x13.
         */
        int OUTLINE_FIRST = 0x10;
    }

    interface FillLineType {
        int FILL_LEFT2RIGHT = 1;
        int FILL_BIDIRCTION = 2;
    }

    class LaserObjectPoint {
        public int x;
        public int y;

        public LaserObjectPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * The initial values apply to every subclass. iFillMode 1 and iFillLineType 1 are the
     * OUTLINE_ONLY and FILL_LEFT2RIGHT constants, and previewSpeed has no initializer, so it
     * starts at 0.
     */
    class LaserObjectBase {
        public float markSpeed = 1000; // 激光打标速度
        public int laserOnDelay = 10;         // 激光开启延时(μs)
        public int laserOffDelay = 10;        // 激光关闭延时(μs)
        public int jumpSpeed = 6000;          // 激光跳转速度(mm/s)
        public int jumpDelay = 200;          // 激光跳转延时(μs)
        public int markEndDelay = 100;        // 标刻末点延时(μs)
        public int markPoint = 1;          // 定义单个图形打几次
        public float freq = 20;          // 激光频率(kHz)
        public float power = 80;         // 激光功率(%)
        public int polygonDelay = 100;       // 每个轮廓之间的延时
        public int markCount = 1;
        public int previewSpeed; // 预览时的速度值

        // 填充功能，默认关闭
        public int iFillMode = 1; // OUTLINE_ONLY仅轮廓， FILL_ONLY仅填充，OUTLINE_AND_FILL轮廓加填充
        public float fFillSpace = 650;  //填充的间距大小
        public float fFillOffset = 650; //填充图案和对象边缘的偏移大小
        public float fFillAngle = 0;    //填充的角度大小
        public int iFillLineType = 1;   //填充线类型： FILL_LEFT2RIGHT从左到右填充,FILL_BIDIRCTION双向填充
    }

    /**
     * Polygons keep insertion order. Each polygon is itself a LaserObjectBase and carries its own
     * copy of the parameter defaults.
     */
    class LaserObjectPath extends LaserObjectBase {
        public List<LaserObjectPolygon> polygons = new ArrayList<>();

        public void addPolygon(LaserObjectPolygon polygon) {
            this.polygons.add(polygon);
        }
    }

    class LaserObjectPolygon extends LaserObjectBase {
        public List<LaserObjectPoint> pts = new ArrayList<>();  // 顶点

        /**
         * Appends a new point on every call, with no check for duplicates or range, so the vertex
         * order is the order of the calls.
         */
        public void addPoint(int x, int y) {
            this.pts.add(new LaserObjectPoint(x, y));
        }
    }

    interface IMG_FINAL_MODE {
        int IMG_FINAL_MODE_GRAY = 1;
        int IMG_FINAL_MODE_BIN = 2;
        int IMG_FINAL_MODE_SKETCH = 3;
        int IMG_FINAL_MODE_WOODCUT = 4;
        int IMG_FINAL_MODE_MANHUA = 5;
        int IMG_FINAL_MODE_MANHUA2 = 6;
    }

    /**
     * finalMode 2 is IMG_FINAL_MODE_BIN. The mark and image sizes start at 0 and imgPixels at
     * null, and they stay that way until a caller assigns them.
     */
    class LaserObjectImage extends LaserObjectBase {
        public int finalMode = 2;
        public int light = 0;
        public int contrast = 100;
        public int dpi = 254;
        public int inverse = 0;
        public int markX = 0;
        public int markY = 0;
        public int markWidth = 0;
        public int markHeight = 0;
        public int imgWidth = 0;
        public int imgHeight = 0;
        public Bitmap imgPixels = null;
    }

    class LaserObjectSVG extends LaserObjectBase {
        public String svgContent;

        /**
         * Stores the string as given, null included, whereas JnaLaserDef.LaserSVG carries the
         * content as an address and a length.
         */
        public void setSvgContent(String svgContent) {
            this.svgContent = svgContent;
        }
    }

}
