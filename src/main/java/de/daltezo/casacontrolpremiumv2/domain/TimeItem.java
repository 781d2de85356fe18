/*
 * A serializable pair of an int time and a preset status, both set through the only constructor
 * and changeable afterwards through setters.
 */
package de.daltezo.casacontrolpremiumv2.domain;

import java.io.Serializable;

/**
 * 时间选择类
 */
public class TimeItem implements Serializable {
    // 时分
    private int time;
    // 安防模式
    private int presetStatus;

    /**
     * There is no no-arg constructor, so every instance must be created with both values supplied.
     */
    public TimeItem(int time, int presetStatus) {
        this.time = time;
        this.presetStatus = presetStatus;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getPresetStatus() {
        return presetStatus;
    }

    public void setPresetStatus(int presetStatus) {
        this.presetStatus = presetStatus;
    }
}
