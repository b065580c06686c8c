package com.obrevo.protocol.model

class BloodOxygen
