package com.zenmerex.app.core.movies

/** Одна оценка критиков: источник, балл и день. */
data class Critic(val source: String, val score: String, val day: String)
