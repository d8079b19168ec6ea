package uts.sdk.modules.pzShorturl
