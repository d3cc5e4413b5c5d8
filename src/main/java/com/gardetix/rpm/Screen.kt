package com.gardetix.rpm

/** Telas do app. */
enum class Screen { Welcome, TokenLogin, Home }
