8box=box+1
9box=2
4阿斗已救出！,2000,false
^4
2
a
