/*
 * Declares the JNA structures that mirror the native laser job layout: a LaserObject holds marking
 * parameters plus a union carrying a path, an image or an SVG payload. A LaserPath points at
 * LaserPolygon records, and each of those points at LaserPoint vertices, with every pointer paired
 * with an int count. Each class has ByReference and ByValue subclasses, so the same layout can be
 * passed as a pointer or copied inline. JnaLasercore's preview, mark and send methods take a
 * LaserObject.ByReference plus a count.
 */
package com.pelbebex.laser.core;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;

import java.util.Arrays;
import java.util.List;

public interface JnaLaserDef {

    /**
     * Because pts has a Structure.ByReference type, JNA stores an address in this record rather
     * than embedding the point, so the record is a pointer followed by ptNum.
     */
    class LaserPolygon extends Structure {
        public static class ByReference extends LaserPolygon implements Structure.ByReference {
        }

        public static class ByValue extends LaserPolygon implements Structure.ByValue {
        }

        public LaserPolygon() {
        }

        public LaserPolygon(LaserPoint.ByReference pts, int ptNum) {
            this.pts = pts;
            this.ptNum = ptNum;
        }

        /**
         * JNA lays out native memory in exactly this order, so it has to match the native
         * declaration. Each name must equal a public field, or JNA rejects the structure when it
         * computes the size.
         */
        @Override
        protected List getFieldOrder() {
            return Arrays.asList("pts", "ptNum");
        }

        public LaserPoint.ByReference pts;  // 顶点
        public int ptNum; // 顶点数量
    }

    class LaserPoint extends Structure {
        public static class ByReference extends LaserPoint implements Structure.ByReference {
        }

        public static class ByValue extends LaserPoint implements Structure.ByValue {
        }

        public LaserPoint() {
        }

        public LaserPoint(int x, int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList("x", "y");
        }

        public int x;
        public int y;
    }


    class LaserImage extends Structure {
        public static class ByReference extends LaserImage implements Structure.ByReference {
        }

        public static class ByValue extends LaserImage implements Structure.ByValue {
        }

        public LaserImage() {
        }

        /**
         * The arguments follow the same order as getFieldOrder, so the parameter list reads as the
         * native layout.
         */
        public LaserImage(int finalMode, int light, int contrast, int dpi, int inverse, int markX, int markY, int markWidth, int markHeight, int imgWidth, int imgHeight, Pointer imgPixels) {
            this.finalMode = finalMode;
            this.light = light;
            this.contrast = contrast;
            this.dpi = dpi;
            this.inverse = inverse;
            this.markX = markX;
            this.markY = markY;
            this.markWidth = markWidth;
            this.markHeight = markHeight;
            this.imgWidth = imgWidth;
            this.imgHeight = imgHeight;
            this.imgPixels = imgPixels;
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList("finalMode", "light", "contrast", "dpi", "inverse", "markX", "markY", "markWidth",
                    "markHeight", "imgWidth", "imgHeight", "imgPixels");
        }

        public int finalMode;
        public int light;
        public int contrast;
        public int dpi;
        public int inverse;
        public int markX;
        public int markY;
        public int markWidth;
        public int markHeight;
        public int imgWidth;
        public int imgHeight;
        /**
         * Holds only an address of pixel memory allocated elsewhere. imgWidth and imgHeight travel
         * beside it, but nothing here ties the buffer's size to them.
         */
        public Pointer imgPixels;
    }


    /**
     * Carries SVG text as a raw address, with svgContentLen stored as an explicit length next to
     * it.
     */
    class LaserSVG extends Structure {
        public static class ByReference extends LaserSVG implements Structure.ByReference {
        }

        public static class ByValue extends LaserSVG implements Structure.ByValue {
        }

        public LaserSVG() {
        }

        public LaserSVG(Pointer svgContent, int svgContentLen) {
            this.svgContent = svgContent;
            this.svgContentLen = svgContentLen;
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList("svgContent", "svgContentLen");
        }

        public Pointer svgContent;
        public int svgContentLen;

    }

    /**
     * Same pointer-plus-count shape as LaserPolygon, one level up: polygons is written as the
     * address of a LaserPolygon and polygonNum as the count.
     */
    class LaserPath extends Structure {
        public static class ByReference extends LaserPath implements Structure.ByReference {
        }

        public static class ByValue extends LaserPath implements Structure.ByValue {
        }

        public LaserPath() {
        }

        public LaserPath(LaserPolygon.ByReference polygons, int polygonNum) {
            this.polygons = polygons;
            this.polygonNum = polygonNum;
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList("polygons", "polygonNum");
        }

        public LaserPolygon.ByReference polygons;
        public int polygonNum;

    }



    /**
     * The scalar parameters come first, in getFieldOrder order, and the obj union is embedded
     * inline last. The record's size therefore includes the largest of the three payload
     * structures.
     */
    @SuppressWarnings("unused")
    class LaserObject extends Structure {
        public static class ByReference extends LaserObject implements Structure.ByReference {
        }

        public static class ByValue extends LaserObject implements Structure.ByValue {
        }

        /**
         * Overlaps path, svg and image in one block of memory sized to the largest member. Only
         * the member chosen with setType is written to native memory.
         */
        public static class obj_union extends Union {
            public obj_union() {}

            /**
             * Each constructor stores one payload and calls setType with that payload's class.
             * Assigning a member field alone does not select it, so the union would not write that
             * payload.
             */
            public obj_union(LaserPath path) {
                this.path = path;
                setType(LaserPath.class);
            }

            public obj_union(LaserSVG svg) {
                this.svg = svg;
                setType(LaserSVG.class);
            }


            public obj_union(LaserImage image) {
                this.image = image;
                setType(LaserImage.class);
            }

            public static class ByReference extends obj_union implements Structure.ByReference {}

            public static class ByValue extends obj_union implements Structure.ByValue {}

            public LaserPath path;
            public LaserSVG svg;
            public LaserImage image;
        }

        /**
         * This order, with type first and obj last, is the layout JNA produces. Moving a name
         * moves that field's offset in the native record.
         */
        @Override
        protected List getFieldOrder() {
            return Arrays.asList("type", "markSpeed", "laserOnDelay", "laserOffDelay", "jumpSpeed", "jumpDelay", "markEndDelay",
                    "markPoint", "freq", "power", "polygonDelay", "markCount", "previewSpeed", "iFillMode",
                    "fFillSpace", "fFillOffset", "fFillAngle", "iFillLineType", "obj");
        }

        public int type;   // OBJECT_PATH: LaserPath, OBJECT_IMAGE: LaserImage, OBJECT_SVG: LaserSVG
        public float markSpeed;  // 激光打标速度 mm/s
        public int laserOnDelay;         // 激光开启延时(μs)
        public int laserOffDelay;        // 激光关闭延时(μs)
        public int jumpSpeed;            // 激光跳转速度(mm/s)
        public int jumpDelay;            // 激光跳转延时(μs)
        public int markEndDelay;         // 标刻末点延时(μs)
        public int markPoint;             // 定义单个图形打几次
        public float freq;               // 激光频率(kHz)
        public float power;              // 激光功率(%)
        public int polygonDelay;         // 每个轮廓之间的延时
        public int markCount;
        public int previewSpeed;

        public int iFillMode;           // 激光雕刻的填充模式：OUTLINE_ONLY仅轮廓， FILL_ONLY仅填充，OUTLINE_AND_FILL轮廓加填充
        public float fFillSpace;       // 填充的间距大小
        public float fFillOffset;      // 填充图案和对象边缘的偏移大小
        public float fFillAngle;       // 填充的角度大小
        public int iFillLineType;      // 填充线类型： FILL_LEFT2RIGHT从左到右填充,FILL_BIDIRCTION双向填充

        /**
         * Build it with one of the obj_union constructors so the active member is already selected
         * before the structure is written.
         */
        public obj_union obj;
    }
}
