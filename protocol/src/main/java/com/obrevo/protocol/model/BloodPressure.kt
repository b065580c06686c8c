package com.obrevo.protocol.model

class BloodPressure
