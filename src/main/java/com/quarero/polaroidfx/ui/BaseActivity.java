package com.quarero.polaroidfx.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Empty subclass of AppCompatActivity that adds no behaviour of its own.
 */
public class BaseActivity extends AppCompatActivity {
}
