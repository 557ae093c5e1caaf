package com.obvovo.student
