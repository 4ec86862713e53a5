package com.fenravex.xgpstracker.database;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "mpos")
public class UserPosition {
    @PrimaryKey(autoGenerate = true)
    private int id;
    private double lat;
    private double lng;
    private float accuracy;
    private long created_at;

    /**
     * Room builds rows through this empty constructor and the setters.
     */
    public UserPosition() {
    }

    @Ignore
    public UserPosition(double lat, double lng, float accuracy, long created_at) {
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.created_at = created_at;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public double getLat() { return lat; }
    public void setLat(double lat) { this.lat = lat; }
    public double getLng() { return lng; }
    public void setLng(double lng) { this.lng = lng; }
    public float getAccuracy() { return accuracy; }
    public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
    public long getCreated_at() { return created_at; }
    public void setCreated_at(long created_at) { this.created_at = created_at; }
}
