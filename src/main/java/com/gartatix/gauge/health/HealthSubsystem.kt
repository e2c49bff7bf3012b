/*
 * Four subsystems that both HealthFlag and SubScore records carry as their category.
 */
package com.gartatix.gauge.health

enum class HealthSubsystem { CYLINDERS, AIR, ADAPTATIONS, COMBUSTION }
