package com.velrito.wittyedu.net.websocket.core
