/*
 * Sets up analytics once per app process: onCreate builds an AppMetrica config from the API key in
 * string resources, activates the SDK with the application context, then enables automatic
 * tracking of activity lifecycle.
 */
package com.solrovex.grannymod1

import android.app.Application

import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class AppMetrica : Application() {
    override fun onCreate() {
        super.onCreate()

        // Создание расширенной конфигурации библиотеки.
        val config = YandexMetricaConfig
            .newConfigBuilder(getString(R.string.appmetrica_api_key))
            .build()
        // Инициализация AppMetrica SDK.
        YandexMetrica.activate(
            applicationContext,
            config
        )
        // Отслеживание активности пользователей.
        YandexMetrica.enableActivityAutoTracking(this)
    }
}
