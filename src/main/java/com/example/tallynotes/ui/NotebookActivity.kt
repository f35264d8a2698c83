package com.example.tallynotes.ui

import androidx.appcompat.app.AppCompatActivity

class NotebookActivity : AppCompatActivity()
