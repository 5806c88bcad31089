// Stand-in for com.konovalov.vad.yamnet.VadYamnet (the YAMNet voice activity detector of the
// android-vad library), which no Maven repository serves. CozeSocketSdk only declares a field of
// this type and never calls it, so the type alone is enough.
package com.konovalov.vad.yamnet;

public class VadYamnet {
}
