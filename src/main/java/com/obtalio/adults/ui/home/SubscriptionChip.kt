package com.obtalio.adults.ui.home

/**
 * The one chip under Home's seal: protected, trial, expiring (a few days left), grace, or off
 * when nothing is enforced.
 */
enum class SubscriptionChip { OFF, TRIAL, GRACE, PROTECTED, EXPIRING }
