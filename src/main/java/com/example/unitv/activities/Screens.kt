/*
 * Declares three screens that add nothing to AppCompatActivity; the splash tests name them as the
 * screens they expect to start.
 */
package com.example.unitv.activities

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity()

class MainActivity : AppCompatActivity()

class ErrorActivity : AppCompatActivity()
