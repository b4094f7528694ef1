package com.ixvelia.remotecontrol.client

import androidx.appcompat.app.AppCompatActivity

class ClientActivity : AppCompatActivity()
