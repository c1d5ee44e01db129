package com.belnovan.wesero.viewmodels
