package app.gartevia.android.ui.map

import app.gartevia.android.R

/**
 * 地图居民气泡的天气 → 素材选择（由 [TownPerson.weatherAsset] 的资源名映射到 drawable）。
 */
object MapWeather {

    /** 把图鉴天气资源名映射到本地 drawable；找不到返回 null（头像旁就不配图）。 */
    fun drawableFor(assetName: String): Int? = when (assetName) {
        "WeatherClearSky" -> R.drawable.weather_clear_sky
        "WeatherCloudy" -> R.drawable.weather_cloudy
        "WeatherFog" -> R.drawable.weather_fog
        "WeatherLightRain" -> R.drawable.weather_light_rain
        "WeatherHeavyRain" -> R.drawable.weather_heavy_rain
        "WeatherSunRain" -> R.drawable.weather_sun_rain
        "WeatherThunderstorm" -> R.drawable.weather_thunderstorm
        "WeatherHail" -> R.drawable.weather_hail
        "WeatherLightSnow" -> R.drawable.weather_light_snow
        "WeatherHeavySnow" -> R.drawable.weather_heavy_snow
        "WeatherSnowShowers" -> R.drawable.weather_light_snow
        "WeatherDustStorm" -> R.drawable.weather_dust_storm
        "WeatherWindy" -> R.drawable.weather_windy
        "WeatherHot" -> R.drawable.weather_hot
        "WeatherFrigid" -> R.drawable.weather_cold
        "WeatherSunny" -> R.drawable.weather_clear_sky
        "WeatherCold" -> R.drawable.weather_cold
        "WeatherWind" -> R.drawable.weather_windy
        "WeatherNight" -> R.drawable.weather_moonlight
        "WeatherFoggy" -> R.drawable.weather_fog
        else -> null
    }

    /**
     * 坐标分桶键：按 (round(lat*5), round(lon*5)) 量化到 0.2° 一格。
     */
    fun bucketKey(lat: Double, lon: Double): String =
        "${Math.round(lat * 5)}_${Math.round(lon * 5)}"
}
