package io.cyvavia.scanner
