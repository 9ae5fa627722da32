8flag=flag+1
