# Sample English <-> German dictionary base for the engine stand-in (format: stubs/com/evrivo/jni/engine/Native.java)
base ENDE | 1.0 | brand=0 | words=59

locale engl
locale germ
header engl | 0 | English-German Sample Dictionary
header germ | 0 | Beispielwörterbuch Englisch-Deutsch
header engl | 2 | A small English-German base to run and test the app with.
header germ | 2 | Eine kleine Basis Englisch-Deutsch zum Ausführen und Testen der App.

# 0 text, 1 headword, 2 phonetics, 3 German text, 4 English example, 5 label (small), 6 link, 7 German headword, 8 German example
# the switch in "water" (thematic 1, managed by it): state 0 British, 1 American pronunciation
style 0 | lang=engl | color=000000
style 1 | lang=engl | bold=1 | color=1a237e
style 2 | lang=engl | color=555555
style 3 | lang=germ | color=000000
style 4 | lang=engl | italic=1 | color=333333
style 5 | lang=engl | italic=1 | size=1 | color=777777
style 6 | lang=engl | underline=1 | color=0645ad
style 7 | lang=germ | bold=1 | color=1a237e
style 8 | lang=germ | italic=1 | color=333333

# house.png and hello.wav (next to this file), inline so that the downloaded base is one file
picture 0 | base64:iVBORw0KGgoAAAANSUhEUgAAABAAAAAMCAIAAADkharWAAAAFUlEQVR42mM4UWFDEmIY1TCqATsCAMx1HRDf5hqZAAAAAElFTkSuQmCC
# house at full size, which a tap on the picture in its article opens
picture 1 | base64:iVBORw0KGgoAAAANSUhEUgAAAEAAAAAwCAIAAAAuKetIAAAAQ0lEQVR42u3PQQkAAAgEsAtmMCMaywp+hcEKLNP1WgQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQErhYYG9EAD2sj5gAAAABJRU5ErkJggg==
sound 0 | base64:UklGRl4RAABXQVZFZm10IBAAAAABAAEAIlYAAESsAAACABAAZGF0YToRAAAAAOgDwQd6CwYPVRJaFQkYWBo9HLEdrR4uHzIfuB7CHVYcdxouGIMVgxI3D68L+AcgBDgAUfx3+Lv0LfHa7dDqG+jG5dvjYeJe4dbgy+A+4Szik+Nr5a7nU+pQ7ZfwHPTR96f7j/93A1IHEAuhDvgRBhXAFxoaDByNHZceJh83H8we5B2FHLMadRjVFd4Smw8YDGYIkQSqAML85fgm9ZHxN+4k62XoBeYN5IbideHf4MbgK+EL4mTjMOVn5wLq9ew08LPzY/c2+x3/BQPjBqUKPA6aEbEUdRfbGdkbZx1+HhwfPB/eHgUesxztGrwYJhY4E/0PgQzTCAIFHAEz/VX5kfX38ZXueuux6EXmQeSt4o7h6uDD4Bnh7OE34/bkIuey6Zvs0u9L8/b2xvqr/pQCdAY6CtYNOxFbFCkXmhmkGz8dZR4QHz4f7x4kHt8cJhsBGXYWkhNeEOkMQAlyBY4Bpf3E+fz1XfL07tDr/eiG5nbk1eKp4fbgweAJ4c3hC+O+5N3mYulC7HHv4/KJ9lb6Of4iAgQGzglwDdwQBBTcFlgZbxsWHUoeAx8/H/8eQR4KHV4bRBnFFuoTvxBRDa0J4gUAAhf+NPpp9sTyVO8o7Evpyeat5P/ixeEE4cHg+uCx4eHih+Sa5hTp6usR73zyHfbm+cf9sAGUBWEJCA18EKwTjhYVGTcb7BwtHvQePx8MH10eMx2UG4cZEhdBFB8RuA0ZClIGcgKJ/qT61fYr87XvgOya6Q3n5eQq4+LhFOHC4O7gluG54lHkWebH6JPrsu4V8rH1dvlV/T8BJAX0CKEMGhBTEz8W0Bj/GsAcDh7kHj0fGB93HlsdyRvIGV8XmBR+ER4OhQrCBuMC+v4V+0P3lPMX8Nrs6ulS5x7lVuMB4iXhxeDi4H3hkuId5BjmfOg+61PusPFG9Qf55PzNALMEhwg4DLgP+RLuFYoYxBqTHO4d0h45HyMfjx6BHf0bCBqqF+0U3BGDDvAKMQdVA2z/hfuw9/3zefA07TvqmedZ5YTjIuI44crg2eBl4Wzi6uPZ5THo6er27Uvx2/SY+HP8WwBCBBkIzwtVD54SnBVDGIkaZBzNHb4eMx8sH6Yeph0vHEYa9BdBFTkS6A5aC58HxgPe//b7Hvhm9N3wkO2N6uHnleW040XiTOHQ4NHgT+FI4rnjm+Xo55Xqme3m8HH0KfgB/Or/0QOrB2UL8g5CEkkV+xdMGjQcqh2pHiwfMx+8HskdXxyDGjwYlBWVEksPxAsOCDcETwBn/I340PRB8ezt4eoq6NPl5eNo4mPh2ODK4DrhJuKJ41/loOdD6j3tg/AH9Lv3kft4/2ADPAf6Co0O5RH1FLEXDhoCHIUdkh4kHzgf0B7rHY4cvxqDGOYV8BKuDy0MfAioBMEA2fz8+Dv1pfFK7jXrdOgS5hjkjuJ64eHgxeAn4QXiW+Mk5Vnn8unj7CHwnvNN9yD7Bv/vAs0GkAooDocRoBRmF84ZzhtfHXkeGR88H+IeCx68HPkayRg2FkoTEBCWDOkIGAUzAUr9a/mm9QvyqO6L68DoUuZM5LXik+Hs4MLgFuHl4S7j6+QU56Lpiey/7zbz4Pav+pT+fQJdBiQKwg0oEUoUGheNGZobNx1fHg4fPx/yHioe6BwyGw4ZhhajE3IQ/gxWCYkFpQG8/dv5EvZx8gfv4esM6ZTmgeTd4q7h+eDB4AbhyOED47Lk0OZT6TDsXu/O8nP2P/oi/gsC7gW4CVsNyRDzE80WSxlkGw4dRB4AHz8fAR9HHhIdaRtSGdQW/BPSEGUNwwn5BRcCLf5K+n722PJn7znsWunX5rjkB+PK4QfhweD44Kvh2eJ85I3mBenZ6/7uZ/IH9s/5sP2aAX4FSwn0DGgQmxN+FgcZLBvjHCce8R4/Hw8fYh47HZ8blBkiF1MUMhHMDS8KaAaIAp/+u/rr9kDzyO+S7KrpG+fw5DLj6OEX4cLg6+CR4bHiRuRM5rjoguuf7gHym/Vg+T/9KAENBd4IjAwHEEETLhbDGPMatxwIHuAePB8bH3weYx3UG9UZbhepFJERMg6aCtgG+gIR/yv7WPep8yrw7Oz66WDnKuVf4wjiKeHG4ODgeOGK4hPkC+Zt6C3rQO6b8TD18fjN/LYAnQRxCCMMpA/nEt4VfBi5Gooc6B3OHjgfJR+UHokdBxwUGrkX/hTuEZcOBQtHB2sDg/+c+8b3EvSN8EbtS+qn52XljuMp4jzhy+DX4GDhZeLg483lIujY6uPtN/HG9IL4XPxEACwEAwi6C0EPjBKMFTUYfRpaHMYduh4yHy0fqx6tHTgcUhoCGFIVSxL8DnALtgfdA/X/Dfw0+Hv08PCi7Z7q7+ei5b7jTOJR4dHgz+BK4UHir+OP5drnheqH7dPwXPQT+Ov70/+7A5QHUAvdDjASORXsF0AaKhyjHaQeKx80H8Ae0B1pHI8aShikFacSXw/ZCyQITgRmAH78o/jm9FXx/+3x6jno3+Xv43DiZ+HZ4MngNuEf4oDjU+WS5zPqK+1v8PLzpfd6+2H/SQMmB+UKeQ7SEeQUohcBGvgbfh2NHiIfOR/THvIdlxzKGpIY9hUCE8IPQgySCL4E2ADv/BL5UPW68V3uRuuD6B/mIuSV4n/h4+DF4CPh/uFS4xnlS+fi6dHsDfCJ8zj3Cfvv/tgCtgZ6ChMOdBGPFFcXwRnEG1cddB4XHz0f5R4RHsUcBBvXGEcWXBMkEKsM/wgvBUoBYf2B+bz1IPK77pzrz+hf5lbkveKZ4e/gwuAS4d/hJePf5Abnkul37KvvIfPK9pn6ff5mAkcGDgqtDRURORQLF4AZjxsvHVoeCx8/H/YeMB7wHD0bHBmWFrUThRATDWwJnwW8AdL98fko9obyG+/z6xzpoeaM5OXitOH84MHgA+HC4frip+TC5kPpH+xL77nyXvYp+gv+9QHXBaIJRw21EOETvRY+GVkbBh0+Hv0ePx8EH0weGx10G18Z5BYNFOUQeg3YCQ8GLgJE/mH6lPbt8nvvS+xq6eTmw+QQ49DhCuHB4PXgpuHR4nHkgOb16Mfr6+5T8vL1ufma/YMBZwU2Cd8MVRCJE24W+hghG9scIR7uHj4fER9nHkMdqhuhGTEXZBRFEeANRAp/Bp8Ctv7R+gH3VfPc76Tsuekp5/zkO+Pv4Rvhw+Dp4IzhqeI85D/mqehx64zu7fGG9Ur5KP0RAfcEyAh3DPMPLxMeFrUY5xquHAIe3R47Hx0fgR5rHd4b4Rl9F7oUoxFGDrAK7gYRAyj/Qvtu977zPvD+7Arqbuc25WnjDuIt4cfg3uBz4YLiCOT/5V7oHOsu7ofxG/Xa+Lf8nwCGBFsIDgyRD9USzRVuGK0agBzhHcoeNx8nH5kekB0RHCEaxxcPFQESqw4aC10HggOa/7L73Pcn9KHwWe1c6rbnceWX4zDiQOHM4NXgXOFd4tbjwOUU6Mfq0O0j8bD0bPhF/C0AFQTtB6QLLQ95EnsVJhhxGlEcvx22HjEfLx+vHrQdQhxeGhEYYhVeEhAPhQvMB/MDCwAj/Er4kPQE8bXtrur+567lyONT4lXh0+DO4EbhOuKm44Ply+d06nTtv/BG9P331Pu8/6QDfgc6C8kOHRIoFd4XMxogHJsdoB4pHzUfxB7XHXIcmxpZGLUVuhJzD+4LOghkBH0Alfy5+Pv0afES7gLrR+js5fnjd+Js4dvgyOAy4RjiduNH5YTnIuoZ7Vzw3fOP92P7Sv8zAw8H0AplDsAR0xSTF/UZ7Rt2HYgeIB86H9ce+B2hHNYaoBgGFhQT1g9XDKgI1QTvAAb9KPlm9c7xb+5X65LoK+Ys5J3ihOHl4MTgIOH44UnjDeU959Lpv+z573TzIvfz+tj+wQKgBmUK/w1hEX4USBe0GbobTx1vHhUfPh/pHhgezhwQG+UYVhZuEzgQwAwVCUUFYQF4/Zj50fU08s7ureve6GzmYeTF4p7h8eDB4A/h2eEd49Tk+eaC6WXsmO8M87X2gvpm/lACMQb5CZkNAhEnFPsWcxmEGycdVR4IHz8f+R42HvkcSBspGaYWxxOZECgNggm2BdMB6f0H+j32m/Iu7wTsLOmu5pfk7uK54f/gweAA4bzh8uKc5LXmM+kN7DfvpfJI9hL69f3eAcEFjQkyDaIQ0BOtFjAZThv9HDge+h4/HwcfUh4jHX8bbBn0Fh8U+RCPDe4JJQZEAlv+d/qq9gLzju9d7Hrp8ubO5Bjj1uEO4cHg8uCh4cniZuRz5ubotuvY7j7y3PWj+YP9bAFRBSAJygxBEHcTXhbsGBUb0hwbHuoePh8UH20eSx20G64ZQBd1FFgR9Q1aCpUGtgLN/uj6F/dq8/DvtuzK6TfnB+VE4/XhHuHE4Ofgh+Gh4jLkMuaa6GDree7Y8XD1M/kR/foA4ASzCGIM3w8dEw4WpxjcGqUc+x3ZHjsfHx+GHnId6BvuGYwXyxS2EVsOxQoEBycDP/9Y+4T30/NS8BDtGup950HlcuMV4jDhyODc4G7he+L+4/LlT+gL6xvuc/EG9cT4oPyIAG8ERQj5C30PwxK9FWAYoRp3HNodxh42HygfnR6YHRscLRrWFx8VFBK/DjALcweZA7H/yfvy9zz0tfBr7WzqxOd95aHjN+JE4c3g1OBX4VbizOO05QXot+q+7Q7xm/RV+C/8FgD/A9cHjwsaD2cSaxUYGGUaRxy4HbEeLx8wH7Qeux1MHGsaHxhzFXASIw+aC+IHCgQiADr8Yfim9Bjxx+2/6gzouuXR41riWuHU4M3gQuEz4pzjd+W952TqYu2r8DH05/e++6X/jQNoByULtQ4KEhcVzxcnGhYclB2bHicfNh/IHt4dfBynGmcYxRXMEocPAwxQCHsElACr/M/4EPV98STuE+tW6PjlA+R/4nHh3eDH4C7hEuJt4zzlducS6gftSPDI83n3Tfsz/xwD+Qa6ClAOrRHCFIQX6BnjG24dgx4eHzsf2x7/Haoc4hquGBYWJhPpD2wMvQjrBAYBHf0++Xv14vGC7mjroeg45jfkpeKJ4ejgw+Ac4fLhQOMB5TDnwemt7ObvX/MM99z6wf6rAooGTwrrDU4RbRQ5F6cZrxtHHWoeEh8+H+weHh7WHBsb8xhmFoATSxDVDCsJXAV3AY79rvnn9Ujy4e6/6+7oeeZs5M3io+H04MHgDOHT4RTjyeTr5nLpVOyE7/jyn/Zs+lD+OQIaBuMJhA3vEBYU7BZmGXkbHx1PHgYfPx/8HjseAR1TGzcZtRbYE6wQPA2XCcwF6QEA/h76U/av8kHvFuw76bzmouT24r/hAeHB4P3gtuHq4pHkqOYk6fzrJO+Q8jL2/Pne/ccBqgV3CR0NjxC+E54WIxlCG/UcMx73Hj8fCh9XHisdiht6GQMXMBQMEaMNBAo8BlsCcv6O+sD2F/Oi727siun/5trkIePc4RHhwuDw4JvhweJc5Gbm1+il68XuKvLG9Yz5bP1VAToFCgm1DC4QZRNOFt4YChvJHBQe5x49HxYfch5THb8buxlPF4YUaxEJDm8KqwbNAuT+/vot93/zA/DI7NrpROcT5U3j++Ei4cTg5OCC4ZniJ+Ql5ovoT+tm7sTxW/Ud+fv84wDKBJ0ITQzMDwsT/hWZGNAanBz1HdUeOh8hH4seeh3zG/sZmxfcFMkRbw7aChsHPgNW/2/7mvfo82XwIu0r6ovnTeV74xziNOHJ4NrgaeFz4vTj5uVA6PrqCO5f8fD0rviJ/HEAWQQvCOQLaQ+wEq0VUhiVGm0c1B3CHjUfKh+iHp8dJRw6GuUXMBUmEtMORQuJB68DyP/g+wj4UfTJ8H3tferS54nlquM+4kjhzuDS4FPhT+LD46jl9+em6qvt+vCG9D/4GPw=

list 0 | type=0x1 | from=engl | to=germ | variants=0:1,1:2,2:5,9:3,16 | sorted | letters=ABCDEFGHIJKLMNOPQRSTUVWXYZ
name engl | 3 | English - German
name engl | 4 | English headwords
name engl | 6 | English
name engl | 7 | German
name germ | 3 | Englisch - Deutsch
name germ | 4 | Englische Stichwörter
name germ | 6 | Englisch
name germ | 7 | Deutsch
entry book | 1=bʊk | 2=noun | 9=das Buch | art=en-book
entry child | 1=tʃaɪld | 2=noun | 9=das Kind | art=en-child
entry go | 1=ɡəʊ | 2=verb | 9=gehen | art=en-go
entry went | 1=went | 2=verb | 9=ging | art=en-went
entry good | 1=ɡʊd | 2=adjective | 9=gut | art=en-good
entry hello | 1=həˈləʊ | 2=exclamation | 9=hallo | snd=0 | art=en-hello
entry house | 1=haʊs | 2=noun | 9=das Haus | pic=0 | art=en-house
entry make | 1=meɪk | 2=verb | 9=machen | art=en-make
entry mouse | 1=maʊs | 2=noun | 9=die Maus | art=en-mouse
entry mice | 1=maɪs | 2=noun | 9=Mäuse | art=en-mice
entry run | 1=rʌn | 2=verb | 9=laufen | art=en-run
entry school | 1=skuːl | 2=noun | 9=die Schule | art=en-school
entry see | 1=siː | 2=verb | 9=sehen | art=en-see
entry small | 1=smɔːl | 2=adjective | 9=klein | art=en-small
entry table | 1=ˈteɪbl | 2=noun | 9=der Tisch | art=en-table
entry tree | 1=triː | 2=noun | 9=der Baum | art=en-tree
entry water | 1=ˈwɔːtə | 2=noun | 9=das Wasser | art=en-water
entry word | 1=wɜːd | 2=noun | 9=das Wort | art=en-word
entry world | 1=wɜːld | 2=noun | 9=die Welt | art=en-world
entry write | 1=raɪt | 2=verb | 9=schreiben | art=en-write
folder Animals | 9=Tiere
entry cat | 1=kæt | 2=noun | 9=die Katze | art=en-cat
entry dog | 1=dɒɡ | 2=noun | 9=der Hund | art=en-dog
entry horse | 1=hɔːs | 2=noun | 9=das Pferd | art=en-horse
entry cow | 1=kaʊ | 2=noun | 9=die Kuh | art=en-cow
entry bird | 1=bɜːd | 2=noun | 9=der Vogel | art=en-bird
end
folder Food | 9=Essen
entry apple | 1=ˈæpl | 2=noun | 9=der Apfel | art=en-apple
entry bread | 1=bred | 2=noun | 9=das Brot | art=en-bread
entry cheese | 1=tʃiːz | 2=noun | 9=der Käse | art=en-cheese
entry egg | 1=eɡ | 2=noun | 9=das Ei | art=en-egg
entry milk | 1=mɪlk | 2=noun | 9=die Milch | art=en-milk
end

list 1 | type=0x1 | from=germ | to=engl | variants=0:7,1:2,2:5,9:0,16 | sorted
name engl | 3 | German - English
name engl | 4 | German headwords
name engl | 6 | German
name engl | 7 | English
name germ | 3 | Deutsch - Englisch
name germ | 4 | Deutsche Stichwörter
name germ | 6 | Deutsch
name germ | 7 | Englisch
entry Apfel | 1=ˈapfl̩ | 2=Substantiv | 9=apple | art=de-Apfel
entry Baum | 1=baʊ̯m | 2=Substantiv | 9=tree | art=de-Baum
entry Brot | 1=broːt | 2=Substantiv | 9=bread | art=de-Brot
entry Buch | 1=buːx | 2=Substantiv | 9=book | art=de-Buch
entry Ei | 1=aɪ̯ | 2=Substantiv | 9=egg | art=de-Ei
entry gehen | 1=ˈɡeːən | 2=Verb | 9=go | art=de-gehen
entry ging | 1=ɡɪŋ | 2=Verb | 9=went | art=de-ging
entry gut | 1=ɡuːt | 2=Adjektiv | 9=good | art=de-gut
entry hallo | 1=haˈloː | 2=Interjektion | 9=hello | snd=0 | art=de-hallo
entry Haus | 1=haʊ̯s | 2=Substantiv | 9=house | pic=0 | art=de-Haus
entry Hund | 1=hʊnt | 2=Substantiv | 9=dog | art=de-Hund
entry Käse | 1=ˈkɛːzə | 2=Substantiv | 9=cheese | art=de-Kaese
entry Katze | 1=ˈkat͡sə | 2=Substantiv | 9=cat | art=de-Katze
entry Kind | 1=kɪnt | 2=Substantiv | 9=child | art=de-Kind
entry klein | 1=klaɪ̯n | 2=Adjektiv | 9=small | art=de-klein
entry Kuh | 1=kuː | 2=Substantiv | 9=cow | art=de-Kuh
entry laufen | 1=ˈlaʊ̯fn̩ | 2=Verb | 9=run | art=de-laufen
entry machen | 1=ˈmaxn̩ | 2=Verb | 9=make | art=de-machen
entry Maus | 1=maʊ̯s | 2=Substantiv | 9=mouse | art=de-Maus
entry Milch | 1=mɪlç | 2=Substantiv | 9=milk | art=de-Milch
entry Pferd | 1=pfeːɐ̯t | 2=Substantiv | 9=horse | art=de-Pferd
entry schreiben | 1=ˈʃʁaɪ̯bn̩ | 2=Verb | 9=write | art=de-schreiben
entry Schule | 1=ˈʃuːlə | 2=Substantiv | 9=school | art=de-Schule
entry sehen | 1=ˈzeːən | 2=Verb | 9=see | art=de-sehen
entry Tisch | 1=tɪʃ | 2=Substantiv | 9=table | art=de-Tisch
entry Vogel | 1=ˈfoːɡl̩ | 2=Substantiv | 9=bird | art=de-Vogel
entry Wasser | 1=ˈvasɐ | 2=Substantiv | 9=water | art=de-Wasser
entry Welt | 1=vɛlt | 2=Substantiv | 9=world | art=de-Welt
entry Wort | 1=vɔʁt | 2=Substantiv | 9=word | art=de-Wort

# English word forms: base forms, then inflected forms with their base form and a form tag
list 2 | type=0x202 | from=engl | to=engl | sorted
entry be
entry child
entry go
entry house
entry make
entry mouse
entry run
entry see
entry write
list 3 | type=0x203 | from=engl | to=engl | sorted
entry am | base=be | tag=1
entry is | base=be | tag=1
entry are | base=be | tag=1
entry was | base=be | tag=2
entry were | base=be | tag=2
entry been | base=be | tag=3
entry children | base=child | tag=1
entry goes | base=go | tag=1
entry went | base=go | tag=2
entry gone | base=go | tag=3
entry going | base=go | tag=4
entry houses | base=house | tag=1
entry makes | base=make | tag=1
entry made | base=make | tag=2
entry making | base=make | tag=4
entry mice | base=mouse | tag=1
entry runs | base=run | tag=1
entry ran | base=run | tag=2
entry running | base=run | tag=4
entry sees | base=see | tag=1
entry saw | base=see | tag=2
entry seen | base=see | tag=3
entry seeing | base=see | tag=4
entry writes | base=write | tag=1
entry wrote | base=write | tag=2
entry written | base=write | tag=3
entry writing | base=write | tag=4

# German word forms
list 4 | type=0x202 | from=germ | to=germ | sorted
entry Buch
entry gehen
entry Haus
entry Kind
entry laufen
entry Maus
entry sehen
list 5 | type=0x203 | from=germ | to=germ | sorted
entry Bücher | base=Buch | tag=1
entry gehe | base=gehen | tag=1
entry gehst | base=gehen | tag=1
entry geht | base=gehen | tag=1
entry ging | base=gehen | tag=2
entry gegangen | base=gehen | tag=3
entry Häuser | base=Haus | tag=1
entry Kinder | base=Kind | tag=1
entry laufe | base=laufen | tag=1
entry läufst | base=laufen | tag=1
entry läuft | base=laufen | tag=1
entry lief | base=laufen | tag=2
entry gelaufen | base=laufen | tag=3
entry Mäuse | base=Maus | tag=1
entry sehe | base=sehen | tag=1
entry siehst | base=sehen | tag=1
entry sieht | base=sehen | tag=1
entry sah | base=sehen | tag=2
entry gesehen | base=sehen | tag=3

# the additional information of the base ("good to know"; the drawer's info articles by position: help,
# grammar and numbers, then the others by name): texts, and a folder with a text of its own before a text
list 6 | type=0x3 | from=engl | to=engl
name * | 3 | Good to know
entry Help | art=info-help
entry Grammar and numbers | art=info-numbers
folder Grammar | art=info-irregular
entry Irregular verbs | art=info-irregular
end
entry Abbreviations | art=info-abbr

# the word-forms articles (the forms screen): a base form's forms, reached from any of its forms
list 7 | type=0x600 | from=engl | to=engl | sorted
entry go | art=forms-go
entry see | art=forms-see

article forms-go
para 0
text 1 | go
endpara 0
para 0
text 5 | "he/she/it: "
text 0 | goes
endpara 0
para 0
text 5 | "past tense: "
text 0 | went
endpara 0
para 0
text 5 | "past participle: "
text 0 | gone
endpara 0
para 0
text 5 | "-ing form: "
text 0 | going
endpara 0
end

article forms-see
para 0
text 1 | see
endpara 0
para 0
text 5 | "he/she/it: "
text 0 | sees
endpara 0
para 0
text 5 | "past tense: "
text 0 | saw
endpara 0
para 0
text 5 | "past participle: "
text 0 | seen
endpara 0
para 0
text 5 | "-ing form: "
text 0 | seeing
endpara 0
end

article info-irregular
para 0
text 0 | Some verbs form their past tense irregularly: go - went, see - saw.
endpara 0
end

article info-help
para 0
text 0 | Type a word to find it in the list, then tap it to read its translation.
endpara 0
end

article info-numbers
para 0
text 0 | Nouns add -s in the plural: book - books. Numbers: one, two, three.
endpara 0
end

article info-abbr
para 0
text 0 | sth = something, sb = somebody
endpara 0
end

# ---- English articles ----
article en-book
para 0
text 1 | book
text 2 | " /bʊk/ "
text 5 | noun
endpara 0
para 0
text 3 | das Buch
endpara 0
end

article en-child
para 0
text 1 | child
text 2 | " /tʃaɪld/ "
text 5 | noun
endpara 0
para 0
text 3 | das Kind
text 5 | " (plural: children)"
endpara 0
end

article en-go
para 0
text 1 | go
text 2 | " /ɡəʊ/ "
text 5 | verb
endpara 0
para 0
text 3 | gehen
endpara 0
hide 5 | examples | Examples
para 0
text 4 | I go to school every day.
text 3 | " – Ich gehe jeden Tag zur Schule."
endpara 0
para 0
text 4 | She has gone home.
text 3 | " – Sie ist nach Hause gegangen."
endpara 0
endhide 5
end

article en-went
para 0
text 1 | went
text 2 | " /went/ "
text 5 | verb
endpara 0
para 0
text 0 | "past tense of "
link 6 | 0 | go | go
endpara 0
end

article en-good
para 0
text 1 | good
text 2 | " /ɡʊd/ "
text 5 | adjective
endpara 0
para 0
text 3 | gut
endpara 0
end

article en-hello
para 0
text 1 | hello
text 2 | " /həˈləʊ/ "
sound 0 | 0 | en
sound 0 | 0 | enUS
ui 0 | practical_pronunciation
text 5 | " exclamation"
endpara 0
para 0
text 3 | hallo
text 5 | " (see "
link 6 | 1 | hallo | hallo
text 5 | ")"
endpara 0
end

article en-house
para 0
text 1 | house
text 2 | " /haʊs/ "
sound 0 | -1 | en | ENDE
text 5 | noun
endpara 0
para 0
image 0 | 0 | 16 | 12 | 1
endpara 0
para 0
text 3 | das Haus
text 5 | " (plural: houses)"
endpara 0
end

article en-make
para 0
text 1 | make
text 2 | " /meɪk/ "
text 5 | verb
endpara 0
para 0
text 3 | machen
endpara 0
end

article en-mouse
para 0
text 1 | mouse
text 2 | " /maʊs/ "
text 5 | noun
endpara 0
para 0
text 3 | die Maus
text 5 | " (plural: "
link 6 | 0 | mice | mice
text 5 | ")"
endpara 0
hide 5 | usage
para 0
text 4 | " Also the device that moves the pointer on a computer screen."
endpara 0
endhide 5
end

article en-mice
para 0
text 1 | mice
text 2 | " /maɪs/ "
text 5 | noun
endpara 0
para 0
text 0 | "plural of "
link 6 | 0 | mouse | mouse
endpara 0
end

article en-run
para 0
text 1 | run
text 2 | " /rʌn/ "
text 5 | verb
endpara 0
para 0
text 3 | laufen, rennen
endpara 0
end

article en-school
para 0
text 1 | school
text 2 | " /skuːl/ "
text 5 | noun
endpara 0
para 0
text 3 | die Schule
endpara 0
end

article en-see
para 0
text 1 | see
text 2 | " /siː/ "
text 5 | verb
endpara 0
para 0
text 3 | sehen
endpara 0
end

article en-small
para 0
text 1 | small
text 2 | " /smɔːl/ "
text 5 | adjective
endpara 0
para 0
text 3 | klein
endpara 0
end

article en-table
para 0
text 1 | table
text 2 | " /ˈteɪbl/ "
text 5 | noun
endpara 0
para 0
text 3 | der Tisch
endpara 0
end

article en-tree
para 0
text 1 | tree
text 2 | " /triː/ "
text 5 | noun
endpara 0
para 0
text 3 | der Baum
endpara 0
end

article en-water
para 0
text 1 | water
switch 2 | 1 | 1 | pron | 2
state 2
text 2 | " /ˈwɔːtə/ "
endstate 2
state 2
text 2 | " /ˈwɑːtər/ "
endstate 2
endswitch 2
text 5 | noun
endpara 0
para 0
text 3 | das Wasser
endpara 0
end

article en-word
para 0
text 1 | word
text 2 | " /wɜːd/ "
text 5 | noun
endpara 0
para 0
text 3 | das Wort
endpara 0
end

article en-world
para 0
text 1 | world
text 2 | " /wɜːld/ "
text 5 | noun
endpara 0
para 0
text 3 | die Welt
endpara 0
end

article en-write
para 0
text 1 | write
text 2 | " /raɪt/ "
text 5 | verb
endpara 0
para 0
text 3 | schreiben
endpara 0
end

# Words in the folders: each article ends with a one-question test (radio answers, 1 = right)
article en-cat
para 0
text 1 | cat
text 2 | " /kæt/ "
text 5 | noun
endpara 0
para 0
text 3 | die Katze
endpara 0
test 0 | 1
para 0
text 0 | What is "cat" in German?
endpara 0
input 3 | 2 | q-cat | 0 | der Hund
input 3 | 2 | q-cat | 1 | die Katze
input 3 | 2 | q-cat | 0 | die Kuh
para 0
text 0 | Write it in German:
endpara 0
input 3 | 0 | q-cat-word | die Katze | " "
endtest 0
end

article en-dog
para 0
text 1 | dog
text 2 | " /dɒɡ/ "
text 5 | noun
endpara 0
para 0
text 3 | der Hund
endpara 0
test 0 | 1
para 0
text 0 | What is "dog" in German?
endpara 0
input 3 | 2 | q-dog | 1 | der Hund
input 3 | 2 | q-dog | 0 | das Pferd
input 3 | 2 | q-dog | 0 | der Vogel
endtest 0
end

article en-horse
para 0
text 1 | horse
text 2 | " /hɔːs/ "
text 5 | noun
endpara 0
para 0
text 3 | das Pferd
endpara 0
test 0 | 1
para 0
text 0 | What is "horse" in German?
endpara 0
input 3 | 2 | q-horse | 0 | die Katze
input 3 | 2 | q-horse | 0 | die Kuh
input 3 | 2 | q-horse | 1 | das Pferd
endtest 0
end

article en-cow
para 0
text 1 | cow
text 2 | " /kaʊ/ "
text 5 | noun
endpara 0
para 0
text 3 | die Kuh
endpara 0
test 0 | 1
para 0
text 0 | What is "cow" in German?
endpara 0
input 3 | 2 | q-cow | 1 | die Kuh
input 3 | 2 | q-cow | 0 | der Hund
input 3 | 2 | q-cow | 0 | der Vogel
endtest 0
end

article en-bird
para 0
text 1 | bird
text 2 | " /bɜːd/ "
text 5 | noun
endpara 0
para 0
text 3 | der Vogel
endpara 0
test 0 | 1
para 0
text 0 | What is "bird" in German?
endpara 0
input 3 | 2 | q-bird | 0 | das Pferd
input 3 | 2 | q-bird | 1 | der Vogel
input 3 | 2 | q-bird | 0 | die Katze
endtest 0
end

article en-apple
para 0
text 1 | apple
text 2 | " /ˈæpl/ "
text 5 | noun
endpara 0
para 0
text 3 | der Apfel
endpara 0
test 0 | 1
para 0
text 0 | What is "apple" in German?
endpara 0
input 3 | 2 | q-apple | 1 | der Apfel
input 3 | 2 | q-apple | 0 | das Brot
input 3 | 2 | q-apple | 0 | das Ei
endtest 0
end

article en-bread
para 0
text 1 | bread
text 2 | " /bred/ "
text 5 | noun
endpara 0
para 0
text 3 | das Brot
endpara 0
test 0 | 1
para 0
text 0 | What is "bread" in German?
endpara 0
input 3 | 2 | q-bread | 0 | die Milch
input 3 | 2 | q-bread | 1 | das Brot
input 3 | 2 | q-bread | 0 | der Käse
endtest 0
end

article en-cheese
para 0
text 1 | cheese
text 2 | " /tʃiːz/ "
text 5 | noun
endpara 0
para 0
text 3 | der Käse
endpara 0
test 0 | 1
para 0
text 0 | What is "cheese" in German?
endpara 0
input 3 | 2 | q-cheese | 0 | der Apfel
input 3 | 2 | q-cheese | 0 | das Ei
input 3 | 2 | q-cheese | 1 | der Käse
endtest 0
end

article en-egg
para 0
text 1 | egg
text 2 | " /eɡ/ "
text 5 | noun
endpara 0
para 0
text 3 | das Ei
endpara 0
test 0 | 1
para 0
text 0 | What is "egg" in German?
endpara 0
input 3 | 2 | q-egg | 1 | das Ei
input 3 | 2 | q-egg | 0 | die Milch
input 3 | 2 | q-egg | 0 | das Brot
endtest 0
end

article en-milk
para 0
text 1 | milk
text 2 | " /mɪlk/ "
text 5 | noun
endpara 0
para 0
text 3 | die Milch
endpara 0
test 0 | 1
para 0
text 0 | What is "milk" in German?
endpara 0
input 3 | 2 | q-milk | 0 | der Käse
input 3 | 2 | q-milk | 1 | die Milch
input 3 | 2 | q-milk | 0 | der Apfel
endtest 0
end

# ---- German articles ----
article de-Apfel
para 0
text 7 | Apfel
text 5 | " der, Substantiv"
endpara 0
para 0
text 0 | apple
endpara 0
end

article de-Baum
para 0
text 7 | Baum
text 5 | " der, Substantiv"
endpara 0
para 0
text 0 | tree
endpara 0
end

article de-Brot
para 0
text 7 | Brot
text 5 | " das, Substantiv"
endpara 0
para 0
text 0 | bread
endpara 0
end

article de-Buch
para 0
text 7 | Buch
text 5 | " das, Substantiv (Plural: Bücher)"
endpara 0
para 0
text 0 | book
endpara 0
end

article de-Ei
para 0
text 7 | Ei
text 5 | " das, Substantiv"
endpara 0
para 0
text 0 | egg
endpara 0
end

article de-gehen
para 0
text 7 | gehen
text 5 | " Verb"
endpara 0
para 0
text 0 | go
endpara 0
hide 5 | examples | Beispiele
para 0
text 8 | Wir gehen nach Hause.
text 0 | " – We are going home."
endpara 0
endhide 5
end

article de-ging
para 0
text 7 | ging
text 5 | " Verb"
endpara 0
para 0
text 3 | "Präteritum von "
link 6 | 1 | gehen | gehen
endpara 0
end

article de-gut
para 0
text 7 | gut
text 5 | " Adjektiv"
endpara 0
para 0
text 0 | good
endpara 0
end

article de-hallo
para 0
text 7 | hallo
sound 0 | 0 | de
text 5 | " Interjektion"
endpara 0
para 0
text 0 | hello
text 5 | " (see "
link 6 | 0 | hello | hello
text 5 | ")"
endpara 0
end

article de-Haus
para 0
text 7 | Haus
text 5 | " das, Substantiv (Plural: Häuser)"
endpara 0
para 0
image 0 | 0 | 16 | 12
endpara 0
para 0
text 0 | house
text 5 | " (see "
link 6 | 0 | house | house
text 5 | ")"
endpara 0
end

article de-Hund
para 0
text 7 | Hund
text 5 | " der, Substantiv"
endpara 0
para 0
text 0 | dog
endpara 0
end

article de-Kaese
para 0
text 7 | Käse
text 5 | " der, Substantiv"
endpara 0
para 0
text 0 | cheese
endpara 0
end

article de-Katze
para 0
text 7 | Katze
text 5 | " die, Substantiv"
endpara 0
para 0
text 0 | cat
endpara 0
end

article de-Kind
para 0
text 7 | Kind
text 5 | " das, Substantiv (Plural: Kinder)"
endpara 0
para 0
text 0 | child
endpara 0
end

article de-klein
para 0
text 7 | klein
text 5 | " Adjektiv"
endpara 0
para 0
text 0 | small, little
endpara 0
end

article de-Kuh
para 0
text 7 | Kuh
text 5 | " die, Substantiv"
endpara 0
para 0
text 0 | cow
endpara 0
end

article de-laufen
para 0
text 7 | laufen
text 5 | " Verb"
endpara 0
para 0
text 0 | run, walk
endpara 0
end

article de-machen
para 0
text 7 | machen
text 5 | " Verb"
endpara 0
para 0
text 0 | make, do
endpara 0
end

article de-Maus
para 0
text 7 | Maus
text 5 | " die, Substantiv (Plural: Mäuse)"
endpara 0
para 0
text 0 | mouse
endpara 0
end

article de-Milch
para 0
text 7 | Milch
text 5 | " die, Substantiv"
endpara 0
para 0
text 0 | milk
endpara 0
end

article de-Pferd
para 0
text 7 | Pferd
text 5 | " das, Substantiv"
endpara 0
para 0
text 0 | horse
endpara 0
end

article de-schreiben
para 0
text 7 | schreiben
text 5 | " Verb"
endpara 0
para 0
text 0 | write
endpara 0
end

article de-Schule
para 0
text 7 | Schule
text 5 | " die, Substantiv"
endpara 0
para 0
text 0 | school
endpara 0
end

article de-sehen
para 0
text 7 | sehen
text 5 | " Verb"
endpara 0
para 0
text 0 | see
endpara 0
end

article de-Tisch
para 0
text 7 | Tisch
text 5 | " der, Substantiv"
endpara 0
para 0
text 0 | table
endpara 0
end

article de-Vogel
para 0
text 7 | Vogel
text 5 | " der, Substantiv"
endpara 0
para 0
text 0 | bird
endpara 0
end

article de-Wasser
para 0
text 7 | Wasser
text 5 | " das, Substantiv"
endpara 0
para 0
text 0 | water
endpara 0
end

article de-Welt
para 0
text 7 | Welt
text 5 | " die, Substantiv"
endpara 0
para 0
text 0 | world
endpara 0
end

article de-Wort
para 0
text 7 | Wort
text 5 | " das, Substantiv"
endpara 0
para 0
text 0 | word
endpara 0
end
