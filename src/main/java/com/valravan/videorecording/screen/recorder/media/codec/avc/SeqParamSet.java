/*
 * Holds the decoded fields of an AVC (H.264) sequence parameter set, with nested Vui and
 * AvRational types for the video usability block and the sample aspect ratio. Nothing here reads a
 * bitstream: callers fill the public fields directly, and the class only formats and compares
 * them. equals is looser than field-for-field identity. Levels in the same major group count as
 * equal, and a field guarded by a present flag is compared only when that flag is set. The first
 * difference found is reported through MediaLog under the tag "sps" before false is returned, so
 * the log names which field broke the match.
 */
package com.valravan.videorecording.screen.recorder.media.codec.avc;

import com.valravan.videorecording.screen.recorder.media.util.MediaLog;

import java.util.Arrays;

public class SeqParamSet {
    public int spsId;
    public int profileIdc;
    public int constraintSetFlags;
    public int chromaFormatIdc;
    public int residualColorTransformFlag;
    public int bitDepthLuma;
    public int bitDepthChroma;
    public int transformBypass;
    /**
     * Only this flag takes part in equals; the contents of scalingMatrix4 and scalingMatrix8 are
     * not compared.
     */
    public boolean scalingMatrixPresent;
    public byte[][] scalingMatrix4;
    public byte[][] scalingMatrix8;
    public int levelIdc;
    public int log2MaxFrameNum;
    public int pocType;
    public int log2MaxPocLsb;
    public int deltaPicOrderAlwaysZeroFlag;
    public int offsetForNonRefPic;
    public int offsetForTopToBottomField;
    public int pocCycleLength;
    /**
     * Stays null until a caller assigns it; Arrays.equals and Arrays.toString both accept null, so
     * equals and toString still work when it is unset.
     */
    public short[] offsetForRefFrame;
    public int refFrameCount;
    public int gapsInFrameNumAllowedFlag;
    /**
     * mbWidth and mbHeight count 16-pixel macroblocks, not pixels; toString multiplies them by 16,
     * so an mbWidth of 80 is reported as width 1280, with cropping not applied.
     */
    public int mbWidth;
    public int mbHeight;
    public int frameMbsOnlyFlag;
    public int mbAff;
    public int direct8x8InferenceFlag;
    /**
     * When false, equals ignores the four crop values below, whatever they hold.
     */
    public boolean cropFlag;
    public int cropLeft;
    public int cropRight;
    public int cropTop;
    public int cropBottom;
    /**
     * Gates whether equals looks into vui at all; when both sides have this set, vui is
     * dereferenced on the other instance.
     */
    public boolean vuiParametersPresentFlag;
    public Vui vui;

    /**
     * Allocates six 4x4 lists of 16 entries and six 8x8 lists of 64 entries, all zero, so the
     * scaling arrays are never null on a fresh instance.
     */
    public SeqParamSet() {
        this.scalingMatrix4 = new byte[6][16];
        this.scalingMatrix8 = new byte[6][64];
    }

    /**
     * Debug dump of most fields, including derived pixel sizes; for the nested byte arrays
     * Arrays.toString prints each inner array's identity rather than its bytes.
     */
    public String toString() {
        return "SeqParamSet{spsId:" + this.spsId + ", profileIdc:" + this.profileIdc + ", levelIdc:" + this.levelIdc + ", chromaFormatIdc:" + this.chromaFormatIdc + ", transformBypass:" + this.transformBypass + ", log2MaxFrameNum:" + this.log2MaxFrameNum + ", pocType:" + this.pocType + ", log2MaxPocLsb:" + this.log2MaxPocLsb + ", deltaPicOrderAlwaysZeroFlag:" + this.deltaPicOrderAlwaysZeroFlag + ", offsetForNonRefPic:" + this.offsetForNonRefPic + ", offsetForTopToBottomField:" + this.offsetForTopToBottomField + ", pocCycleLength:" + this.pocCycleLength + ", refFrameCount:" + this.refFrameCount + ", gapsInFrameNumAllowedFlag:" + this.gapsInFrameNumAllowedFlag + ", mbWidth:" + this.mbWidth + ", width:" + (this.mbWidth * 16) + ", mbHeight:" + this.mbHeight + ", height:" + (this.mbHeight * 16) + ", frameMbsOnlyFlag:" + this.frameMbsOnlyFlag + ", mbAff:" + this.mbAff + ", direct8x8InferenceFlag:" + this.direct8x8InferenceFlag + ", cropFlag:" + this.cropFlag + ", crop:[" + this.cropLeft + "," + this.cropRight + "," + this.cropTop + "," + this.cropBottom + "], vuiParametersPresentFlag:" + this.vuiParametersPresentFlag + ", offsetForRefFrame:" + Arrays.toString(this.offsetForRefFrame) + ", scalingMatrixPresent:" + this.scalingMatrixPresent + ", scalingMatrix4:" + Arrays.toString(this.scalingMatrix4) + ", scalingMatrix8:" + Arrays.toString(this.scalingMatrix8) + ", bitDepthLuma:" + this.bitDepthLuma + ", bitDepthChroma:" + this.bitDepthChroma + ", residualColorTransformFlag:" + this.residualColorTransformFlag + ", constraintSetFlags:" + this.constraintSetFlags + ", vui:" + this.vui + "}";
    }

    /**
     * Checks run in a fixed order and stop at the first mismatch, so only one difference is logged
     * per call. spsId and direct8x8InferenceFlag are not among the compared fields, and neither
     * are scaling matrix contents, so two sets that differ only there compare equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof SeqParamSet) {
            SeqParamSet sps = (SeqParamSet) obj;
            // profileIdc must match exactly, while levelIdc only needs to fall in the same group.
            // For example, levels 30 and 32 pass this gate, but 31 and 40 go to the else branch
            // and are logged as a profile@level difference.
            if (sps.profileIdc == this.profileIdc && isSameLevelGroup(sps.levelIdc, this.levelIdc)) {
                if (sps.constraintSetFlags != this.constraintSetFlags) {
                    MediaLog.logInfo("sps", "constraintSetFlags is different. " + sps.constraintSetFlags + "/" + this.constraintSetFlags);
                    return false;
                } else if (sps.chromaFormatIdc != this.chromaFormatIdc) {
                    MediaLog.logInfo("sps", "chromaFormatIdc is different. " + sps.chromaFormatIdc + "/" + this.chromaFormatIdc);
                    return false;
                } else if (sps.residualColorTransformFlag != this.residualColorTransformFlag) {
                    MediaLog.logInfo("sps", "residualColorTransformFlag is different. " + sps.residualColorTransformFlag + "/" + this.residualColorTransformFlag);
                    return false;
                } else if (sps.bitDepthChroma != this.bitDepthChroma || sps.bitDepthLuma != this.bitDepthLuma) {
                    MediaLog.logInfo("sps", "bitDepth is different. " + sps.bitDepthChroma + "@" + sps.bitDepthLuma + "/" + this.bitDepthChroma + "@" + this.bitDepthLuma);
                    return false;
                } else if (sps.transformBypass != this.transformBypass) {
                    MediaLog.logInfo("sps", "transformBypass is different. " + sps.transformBypass + "/" + this.transformBypass);
                    return false;
                } else if (sps.scalingMatrixPresent != this.scalingMatrixPresent) {
                    MediaLog.logInfo("sps", "scalingMatrixPresent is different. " + sps.scalingMatrixPresent + "/" + this.scalingMatrixPresent);
                    return false;
                } else if (sps.log2MaxFrameNum != this.log2MaxFrameNum) {
                    MediaLog.logInfo("sps", "log2MaxFrameNum is different. " + sps.log2MaxFrameNum + "/" + this.log2MaxFrameNum);
                    return false;
                } else if (sps.pocType != this.pocType || sps.log2MaxPocLsb != this.log2MaxPocLsb || sps.deltaPicOrderAlwaysZeroFlag != this.deltaPicOrderAlwaysZeroFlag || sps.offsetForNonRefPic != this.offsetForNonRefPic || sps.offsetForTopToBottomField != this.offsetForTopToBottomField || sps.pocCycleLength != this.pocCycleLength || !Arrays.equals(sps.offsetForRefFrame, this.offsetForRefFrame)) {
                    MediaLog.logInfo("sps", "pocType(...) is different. " + sps.pocType + "/" + this.pocType);
                    return false;
                } else if (sps.refFrameCount != this.refFrameCount) {
                    MediaLog.logInfo("sps", "refFrameCount is different. " + sps.refFrameCount + "/" + this.refFrameCount);
                    return false;
                } else if (sps.gapsInFrameNumAllowedFlag != this.gapsInFrameNumAllowedFlag) {
                    MediaLog.logInfo("sps", "gapsInFrameNumAllowedFlag is different. " + sps.gapsInFrameNumAllowedFlag + "/" + this.gapsInFrameNumAllowedFlag);
                    return false;
                } else if (sps.frameMbsOnlyFlag != this.frameMbsOnlyFlag) {
                    MediaLog.logInfo("sps", "frameMbsOnlyFlag is different. " + sps.frameMbsOnlyFlag + "/" + this.frameMbsOnlyFlag);
                    return false;
                } else if (sps.mbAff != this.mbAff) {
                    MediaLog.logInfo("sps", "mbAff is different. " + sps.mbAff + "/" + this.mbAff);
                    return false;
                } else if (sps.mbWidth != this.mbWidth || sps.mbHeight != this.mbHeight) {
                    MediaLog.logInfo("sps", "width*height is different. " + sps.mbWidth + "*" + sps.mbHeight + "/" + this.mbWidth + "*" + this.mbHeight);
                    return false;
                } else if (sps.cropFlag != this.cropFlag) {
                    MediaLog.logInfo("sps", "crop flag is different. " + sps.cropFlag + "/" + this.cropFlag);
                    return false;
                } else if (!this.cropFlag || (sps.cropLeft == this.cropLeft && sps.cropRight == this.cropRight && sps.cropTop == this.cropTop && sps.cropBottom == this.cropBottom)) {
                    if (sps.vuiParametersPresentFlag != this.vuiParametersPresentFlag) {
                        MediaLog.logInfo("sps", "vui flag is different. " + sps.vuiParametersPresentFlag + "/" + this.vuiParametersPresentFlag);
                        return false;
                    } else if (!this.vuiParametersPresentFlag || sps.vui.equals(this.vui)) {
                        return true;
                    } else {
                        MediaLog.logInfo("sps", "vui is different. " + sps.vui + "/" + this.vui);
                        return false;
                    }
                } else {
                    MediaLog.logInfo("sps", "crop is different. " + sps.cropLeft + "," + sps.cropRight + "," + sps.cropTop + "," + sps.cropBottom + "/" + this.cropLeft + "," + this.cropRight + "," + this.cropTop + "," + this.cropBottom);
                    return false;
                }
            } else {
                MediaLog.logInfo("sps", "profile@level is different. " + sps.profileIdc + "@" + sps.levelIdc + "/" + this.profileIdc + "@" + this.levelIdc);
                return false;
            }
        }
        // Reached for objects of any other type, which are rejected without a log line.
        return false;
    }

    // Levels within the same major level group count as equal.
    private static boolean isSameLevelGroup(int level1, int level2) {
        // The exact match comes first, so a level outside every listed group, such as 60, still
        // matches itself. Example: 9 and 13 return true through the first group, and 22 and 30
        // fall through every group to false.
        if (level1 == level2) {
            return true;
        }
        if (isLevelGroup9(level1) && isLevelGroup9(level2)) {
            return true;
        }
        if (isLevelGroup20(level1) && isLevelGroup20(level2)) {
            return true;
        }
        if (isLevelGroup30(level1) && isLevelGroup30(level2)) {
            return true;
        }
        if (isLevelGroup40(level1) && isLevelGroup40(level2)) {
            return true;
        }
        // The last group is written as a negated test: false unless both levels are in the 50
        // group, and otherwise true.
        if (!isLevelGroup50(level1) || !isLevelGroup50(level2)) {
            return false;
        }
        return true;
    }

    /**
     * This group has five members, unlike the three in each of the groups below.
     */
    private static boolean isLevelGroup9(int level) {
        if (level == 9 || level == 10 || level == 11 || level == 12 || level == 13) {
            return true;
        }
        return false;
    }

    private static boolean isLevelGroup20(int level) {
        if (level == 20 || level == 21 || level == 22) {
            return true;
        }
        return false;
    }

    private static boolean isLevelGroup30(int level) {
        if (level == 30 || level == 31 || level == 32) {
            return true;
        }
        return false;
    }

    private static boolean isLevelGroup40(int level) {
        if (level == 40 || level == 41 || level == 42) {
            return true;
        }
        return false;
    }

    private static boolean isLevelGroup50(int level) {
        if (level == 50 || level == 51 || level == 52) {
            return true;
        }
        return false;
    }

    /**
     * A numerator and denominator pair, used here for the VUI sample aspect ratio.
     */
    public static class AvRational {
        public int num;
        public int den;

        public String toString() {
            return "AVRational [num:" + this.num + " den:" + this.den + "]";
        }

        /**
         * The two pairs are compared as stored and are not reduced first. So 1/1 and 2/2 are
         * unequal, and 4/3 equals only 4/3.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj instanceof AvRational) {
                AvRational r = (AvRational) obj;
                if (r.num != this.num) {
                    return false;
                }
                if (r.den != this.den) {
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Video usability fields of the parameter set, compared in the same first-mismatch-logs style
     * as the outer class.
     */
    public static class Vui {
        public AvRational sar;
        public boolean videoSignalTypePresentFlag;
        public int fullRange;
        public int colorPrimaries;
        public int colorTrc;
        public int colorSpace;
        public boolean colourDescriptionPresentFlag;
        public boolean chromaLocationInfoPresentFlag;
        public int chromaSampleLocation;
        public boolean timingInfoPresentFlag;
        public int numUnitsInTick;
        public int timeScale;
        public boolean fixedFrameRateFlag;
        public boolean nalHrdParametersPresentFlag;
        public boolean vclHrdParametersPresentFlag;
        public int bitRateScale;
        public int cpbSizeScale;
        /**
         * These three arrays are not allocated here, so they stay null until filled. In equals,
         * Arrays.equals treats two null arrays as equal but a null array and a non-null one as
         * different.
         */
        public int[] bitRateValueMinus1;
        public int[] cpbSizeValueMinus1;
        public boolean[] cbrFlag;
        public int picStructPresentFlag;
        public int timeOffsetLength;
        public int cpbCount;
        public int initialCpbRemovalDelayLength;
        public int cpbRemovalDelayLength;
        public int dpbOutputDelayLength;
        public boolean bitstreamRestrictionFlag;
        public int numReorderFrames;

        public String toString() {
            return "VUI{sar:" + this.sar + ", videoSignalTypePresentFlag:" + this.videoSignalTypePresentFlag + ", fullRange:" + this.fullRange + ", colorPrimaries:" + this.colorPrimaries + ", colorTrc:" + this.colorTrc + ", colorSpace:" + this.colorSpace + ", colourDescriptionPresentFlag:" + this.colourDescriptionPresentFlag + ", chromaLocationInfoPresentFlag:" + this.chromaLocationInfoPresentFlag + ", chromaSampleLocation:" + this.chromaSampleLocation + ", timingInfoPresentFlag:" + this.timingInfoPresentFlag + ", numUnitsInTick:" + this.numUnitsInTick + ", timeScale:" + this.timeScale + ", fixedFrameRateFlag:" + this.fixedFrameRateFlag + ", nalHrdParametersPresentFlag:" + this.nalHrdParametersPresentFlag + ", vclHrdParametersPresentFlag:" + this.vclHrdParametersPresentFlag + ", bitRateScale:" + this.bitRateScale + ", cpbSizeScale:" + this.cpbSizeScale + ", bitRateValueMinus1:" + Arrays.toString(this.bitRateValueMinus1) + ", cpbSizeValueMinus1:" + Arrays.toString(this.cpbSizeValueMinus1) + ", cbrFlag:" + Arrays.toString(this.cbrFlag) + ", picStructPresentFlag:" + this.picStructPresentFlag + ", timeOffsetLength:" + this.timeOffsetLength + ", cpbCount:" + this.cpbCount + ", initialCpbRemovalDelayLength:" + this.initialCpbRemovalDelayLength + ", cpbRemovalDelayLength:" + this.cpbRemovalDelayLength + ", dpbOutputDelayLength:" + this.dpbOutputDelayLength + ", bitstreamRestrictionFlag:" + this.bitstreamRestrictionFlag + ", numReorderFrames:" + this.numReorderFrames + "}";
        }

        /**
         * Comparison runs in blocks: aspect ratio, signal type, chroma location, timing, HRD, then
         * picture structure and bitstream restriction. Within each block, the values sit behind
         * their present flag and are only compared once that flag matches on both sides.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof Vui)) {
                return false;
            }
            Vui vui = (Vui) obj;
            // Two null ratios pass this check. If only the other side is null, the first test
            // fails. If the other side is non-null, AvRational.equals decides, and that returns
            // false for a null argument.
            if ((vui.sar == null && this.sar != null) || (vui.sar != null && !vui.sar.equals(this.sar))) {
                MediaLog.logInfo("sps", "sar is different. " + vui.sar + "/" + this.sar);
                return false;
            } else if (vui.videoSignalTypePresentFlag != this.videoSignalTypePresentFlag) {
                MediaLog.logInfo("sps", "videoSignalTypePresentFlag is different. " + vui.videoSignalTypePresentFlag + "/" + this.videoSignalTypePresentFlag);
                return false;
            } else if (this.videoSignalTypePresentFlag) {
                if (vui.fullRange != this.fullRange) {
                    MediaLog.logInfo("sps", "fullRange is different. " + vui.fullRange + "/" + this.fullRange);
                    return false;
                } else if (vui.colourDescriptionPresentFlag != this.colourDescriptionPresentFlag) {
                    MediaLog.logInfo("sps", "colourDescriptionPresentFlag is different. " + vui.colourDescriptionPresentFlag + "/" + this.colourDescriptionPresentFlag);
                    return false;
                } else if (this.colourDescriptionPresentFlag) {
                    if (vui.colorPrimaries != this.colorPrimaries) {
                        MediaLog.logInfo("sps", "colorPrimaries is different. " + vui.colorPrimaries + "/" + this.colorPrimaries);
                        return false;
                    } else if (vui.colorTrc != this.colorTrc) {
                        MediaLog.logInfo("sps", "colorTrc is different. " + vui.colorTrc + "/" + this.colorTrc);
                        return false;
                    } else if (vui.colorSpace != this.colorSpace) {
                        MediaLog.logInfo("sps", "colorSpace is different. " + vui.colorSpace + "/" + this.colorSpace);
                        return false;
                    }
                }
            }
            // A mismatch in the colour block has already returned, so reaching this line means
            // everything above matched or was skipped.
            if (vui.chromaLocationInfoPresentFlag != this.chromaLocationInfoPresentFlag) {
                MediaLog.logInfo("sps", "chromaLocationInfoPresentFlag is different. " + vui.chromaLocationInfoPresentFlag + "/" + this.chromaLocationInfoPresentFlag);
                return false;
            } else if (this.chromaLocationInfoPresentFlag && vui.chromaSampleLocation != this.chromaSampleLocation) {
                MediaLog.logInfo("sps", "chromaSampleLocation is different. " + vui.chromaSampleLocation + "/" + this.chromaSampleLocation);
                return false;
            } else if (vui.timingInfoPresentFlag != this.timingInfoPresentFlag) {
                MediaLog.logInfo("sps", "timingInfoPresentFlag is different. " + vui.timingInfoPresentFlag + "/" + this.timingInfoPresentFlag);
                return false;
            } else if (this.timingInfoPresentFlag) {
                if (vui.numUnitsInTick != this.numUnitsInTick) {
                    MediaLog.logInfo("sps", "numUnitsInTick is different. " + vui.numUnitsInTick + "/" + this.numUnitsInTick);
                    return false;
                } else if (vui.timeScale != this.timeScale) {
                    MediaLog.logInfo("sps", "timeScale is different. " + vui.timeScale + "/" + this.timeScale);
                    return false;
                } else if (vui.fixedFrameRateFlag != this.fixedFrameRateFlag) {
                    MediaLog.logInfo("sps", "fixedFrameRateFlag is different. " + vui.fixedFrameRateFlag + "/" + this.fixedFrameRateFlag);
                    return false;
                }
            }
            // The NAL and VCL HRD flags must each match before the shared HRD values are compared.
            if (vui.nalHrdParametersPresentFlag != this.nalHrdParametersPresentFlag) {
                MediaLog.logInfo("sps", "nalHrdParametersPresentFlag is different. " + vui.nalHrdParametersPresentFlag + "/" + this.nalHrdParametersPresentFlag);
                return false;
            } else if (vui.vclHrdParametersPresentFlag != this.vclHrdParametersPresentFlag) {
                MediaLog.logInfo("sps", "vclHrdParametersPresentFlag is different. " + vui.vclHrdParametersPresentFlag + "/" + this.vclHrdParametersPresentFlag);
                return false;
            } else if (this.nalHrdParametersPresentFlag || this.vclHrdParametersPresentFlag) {
                if (vui.bitRateScale != this.bitRateScale) {
                    MediaLog.logInfo("sps", "bitRateScale is different. " + vui.bitRateScale + "/" + this.bitRateScale);
                    return false;
                } else if (vui.cpbSizeScale != this.cpbSizeScale) {
                    MediaLog.logInfo("sps", "cpbSizeScale is different. " + vui.cpbSizeScale + "/" + this.cpbSizeScale);
                    return false;
                } else if (vui.initialCpbRemovalDelayLength != this.initialCpbRemovalDelayLength) {
                    MediaLog.logInfo("sps", "initialCpbRemovalDelayLength is different. " + vui.initialCpbRemovalDelayLength + "/" + this.initialCpbRemovalDelayLength);
                    return false;
                } else if (vui.cpbRemovalDelayLength != this.cpbRemovalDelayLength) {
                    MediaLog.logInfo("sps", "cpbRemovalDelayLength is different. " + vui.cpbRemovalDelayLength + "/" + this.cpbRemovalDelayLength);
                    return false;
                } else if (vui.dpbOutputDelayLength != this.dpbOutputDelayLength) {
                    MediaLog.logInfo("sps", "dpbOutputDelayLength is different. " + vui.dpbOutputDelayLength + "/" + this.dpbOutputDelayLength);
                    return false;
                } else if (vui.timeOffsetLength != this.timeOffsetLength) {
                    MediaLog.logInfo("sps", "timeOffsetLength is different. " + vui.timeOffsetLength + "/" + this.timeOffsetLength);
                    return false;
                } else if (vui.cpbCount != this.cpbCount) {
                    MediaLog.logInfo("sps", "cpbCount is different. " + vui.cpbCount + "/" + this.cpbCount);
                    return false;
                } else if (!Arrays.equals(vui.bitRateValueMinus1, this.bitRateValueMinus1)) {
                    MediaLog.logInfo("sps", "bitRateValueMinus1 is different.");
                    return false;
                } else if (!Arrays.equals(vui.cpbSizeValueMinus1, this.cpbSizeValueMinus1)) {
                    MediaLog.logInfo("sps", "cpbSizeValueMinus1 is different.");
                    return false;
                } else if (!Arrays.equals(vui.cbrFlag, this.cbrFlag)) {
                    MediaLog.logInfo("sps", "cbrFlag is different.");
                    return false;
                }
            }
            // Unlike most fields here, picStructPresentFlag has no guard and is compared on every
            // call. timeOffsetLength is compared only inside the HRD block.
            if (vui.picStructPresentFlag != this.picStructPresentFlag) {
                MediaLog.logInfo("sps", "picStructPresentFlag is different. " + vui.picStructPresentFlag + "/" + this.picStructPresentFlag);
                return false;
            } else if (vui.bitstreamRestrictionFlag != this.bitstreamRestrictionFlag) {
                MediaLog.logInfo("sps", "bitstreamRestrictionFlag is different. " + vui.bitstreamRestrictionFlag + "/" + this.bitstreamRestrictionFlag);
                return false;
            } else if (!this.bitstreamRestrictionFlag || vui.numReorderFrames == this.numReorderFrames) {
                return true;
            } else {
                MediaLog.logInfo("sps", "numReorderFrames is different. " + vui.numReorderFrames + "/" + this.numReorderFrames);
                return false;
            }
        }
    }
}
