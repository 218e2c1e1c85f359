/*
 * Turns a QuickTime sound format code into a readable label. The code is rendered as its
 * four-character text form and matched against a fixed set of known formats, each mapped to a key
 * that is looked up in QTUtils.strings. Any code outside that set gets a message on standard error
 * and the label for an unknown format.
 */
package com.t4l.qt;

import quicktime.std.movies.media.SoundDescription;

public class QTSoundInfo {
        public static String describe(SoundDescription sd) {
                // Only the description's data format decides the label; its other fields are not
                // read.
                return describe(sd.getDataFormat());
        }

        public static String describe(int format) {
                // The comparisons below use equals, so case matters: "MAC3" matches, but "mac3"
                // falls through to the unknown case.
                String res = quicktime.util.QTUtils.fromOSType(format);

                if (res.equals("twos"))
                        return QTUtils.strings.get("QTSoundInfo.Uncompressed");
                else if (res.equals("in24"))
                        return QTUtils.strings.get("QTSoundInfo.24Integer");
                else if (res.equals("fl32"))
                        return QTUtils.strings.get("QTSoundInfo.32Floating");
                else if (res.equals("in32"))
                        return QTUtils.strings.get("QTSoundInfo.32Integer");
                else if (res.equals("fl64"))
                        return QTUtils.strings.get("QTSoundInfo.64Floating");
                else if (res.equals("alaw"))
                        return QTUtils.strings.get("QTSoundInfo.ALaw");
                else if (res.equals("samr"))
                        return QTUtils.strings.get("QTSoundInfo.AMRNarrowBand");
                else if (res.equals("alac"))
                        return QTUtils.strings.get("QTSoundInfo.AppleLossless");
                else if (res.equals("ima4"))
                        return QTUtils.strings.get("QTSoundInfo.IMA41");
                else if (res.equals("MAC3"))
                        return QTUtils.strings.get("QTSoundInfo.MACE31");
                else if (res.equals("MAC6"))
                        return QTUtils.strings.get("QTSoundInfo.MACE61");
                else if (res.equals("mp4a"))
                        return QTUtils.strings.get("QTSoundInfo.MPEG4Audio");
                else if (res.equals("QDM2"))
                        return QTUtils.strings.get("QTSoundInfo.QDesignMusic");
                else if (res.equals("Qclp"))
                        return QTUtils.strings.get("QTSoundInfo.QualcommPureVoice");
                else if (res.equals("ulaw"))
                        return QTUtils.strings.get("QTSoundInfo.uLaw");
                else if (res.equals("vdva"))
                        return QTUtils.strings.get("QTSoundInfo.DV");
                else if (res.equals("sowt"))
                        return QTUtils.strings.get("QTSoundInfo.UncompressedAVI");
                else if (res.equals("Qclq"))
                        return QTUtils.strings.get("QTSoundInfo.QCELP");
                // Reached only when none of the codes above matched. It prints the code text so
                // that new formats can be spotted, then returns a generic label instead of
                // failing.
                System.err.println("Unrecognized data format \""+res+"\"");
                return QTUtils.strings.get("QTSoundInfo.Unknown");
        }
}
