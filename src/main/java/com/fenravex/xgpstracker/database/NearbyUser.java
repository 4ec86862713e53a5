/*
 * Room entity for one row of the nearbyusers table. It pairs a user id with a nearby user's id and
 * name, a distance and a creation time. Room uses the plain getters and setters to read and fill
 * the private fields.
 */
package com.fenravex.xgpstracker.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "nearbyusers")
public class NearbyUser {
    /**
     * Left at 0 before insert, so Room assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    private int user_id;
    private int near_user_id;
    private String user_name;
    private float distance;
    private long created_at;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getUser_id() { return user_id; }
    public void setUser_id(int user_id) { this.user_id = user_id; }
    public int getNear_user_id() { return near_user_id; }
    public void setNear_user_id(int near_user_id) { this.near_user_id = near_user_id; }
    public String getUser_name() { return user_name; }
    public void setUser_name(String user_name) { this.user_name = user_name; }
    public float getDistance() { return distance; }
    public void setDistance(float distance) { this.distance = distance; }
    public long getCreated_at() { return created_at; }
    public void setCreated_at(long created_at) { this.created_at = created_at; }
}
