/*
 * Holds one weather reading as public fields. The empty constructor leaves numbers at zero and
 * description null; the full one assigns each argument to its field, taking arguments in a
 * different order than the fields are declared, with id fourth and pressure eighth.
 */
package ru.evrerex.abadzhev.nlw3dapp;

public class Weather {
    public int temp;
    public int tempMin;
    public int tempMax;
    public int pressure;
    public int humidity;
    public double speed;
    public int deg;
    public String description;
    public int id;
    public long time;
    public int cloud;

    public Weather() {}

    public Weather(int _temp, int _temp_min, int _temp_max, int _id, int _humidity,
                   double _speed, int _deg, int _pressure, String _description, long _time, int _cloud) {

        temp = _temp;
        humidity = _humidity;
        speed = _speed;
        description = _description;
        time = _time;
        pressure = _pressure;
        tempMin = _temp_min;
        tempMax = _temp_max;
        deg = _deg;
        id = _id;
        cloud = _cloud;
    }
}
